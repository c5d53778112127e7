/*
 * Builds one shared instance that gets temporary AWS credentials through Cognito and uses them for
 * an S3 client and a DynamoDB client, with endpoints read from string resources. The credentials
 * come from the server-backed identity provider and are exchanged through an STS client that
 * itself uses anonymous credentials. Uploads go to S3 as publicly readable objects, and S3
 * progress events are forwarded to an optional listener. Other methods list bucket names, read a
 * whole DynamoDB table page by page, and write single items.
 */
package com.solrafen.snappii.network.amazon;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCognitoIdentityProvider;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.http.ApacheHttpClient;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.solrafen.snappii.R;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class AwsWrapper {

    private static final String TAG = AwsWrapper.class.getSimpleName();

    private AWSCredentialsProvider credentialsProvider;
    private AmazonS3Client s3Client = null;
    private AmazonDynamoDBClient dynamoClient = null;

    // singleton
    private static volatile AwsWrapper instance = null;

    /**
     * Uses double-checked locking on a volatile field, so only one instance is ever built. The
     * context is only used by the first call that builds it; later calls ignore their argument.
     */
    public static AwsWrapper getInstance(Context context) {
        if (instance == null) {
            synchronized (AwsWrapper.class) {
                if (instance == null) {
                    instance = new AwsWrapper(context);
                }
            }
        }
        return instance;
    }

    private AwsWrapper(Context context) {
        String account = "YOUR_AWS_ACCOUNT_ID";
        String identityPoolId = "YOUR_IDENTITY_POOL_ID";
        String unAuthorizedRole = "YOUR_UNAUTH_ROLE_ARN";
        String authorizedRole = "YOUR_AUTH_ROLE_ARN";
        Regions region = Regions.US_EAST_1;

        AWSCognitoIdentityProvider provider = new SnappiiIdentityProvider(account, identityPoolId,
                NewSnappiiRequestor.getSharedInstance(), region);
        AWSSecurityTokenServiceClient sts = new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials());
        sts.setEndpoint(context.getString(R.string.stsEndpoint));
        // The caching provider takes its Cognito identity from the developer provider and uses STS
        // to assume one of the two role ARNs.
        credentialsProvider = new CognitoCachingCredentialsProvider(context, provider, unAuthorizedRole, authorizedRole, sts);

        // Create an S3 client
        ClientConfiguration config = new ClientConfiguration();
        // Allows up to 5 parallel connections and 6 retries on error. The socket timeout is 30 *
        // 1000 = 30000 ms, and only HTTPS is used.
        config.setMaxConnections(5);
        config.setMaxErrorRetry(6);
        config.setSocketTimeout(30 * 1000);
        config.setProtocol(Protocol.HTTPS);
        ApacheHttpClient httpClient = new ApacheHttpClient(config);
        s3Client = new AmazonS3Client(credentialsProvider, config, httpClient);
        s3Client.setEndpoint(context.getString(R.string.s3Endpoint));
        // The DynamoDB client shares the credentials but not the S3 ClientConfiguration, so it
        // runs with default settings.
        dynamoClient = new AmazonDynamoDBClient(credentialsProvider);
        dynamoClient.setEndpoint(context.getString(R.string.dynamoDbEndpoint));
    }

    public URL uploadFile(String pBucketName, String pKey, File file, final UploadProgressListener progressListener) throws IOException {
        // The file length is read once, before the upload starts. Every progress report is
        // measured against this value.
        final long dataSize = file.length();
        PutObjectRequest putRequest = new PutObjectRequest(pBucketName, pKey, file)
                .withCannedAcl(CannedAccessControlList.PublicRead);
        if (progressListener != null) {

            putRequest.setGeneralProgressListener(new ProgressListener() {
                // Running byte count for this request only; each upload gets a new listener with
                // its count starting at 0.
                private long allTransferedBytes = 0;
                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    switch (progressEvent.getEventCode()) {
                        case ProgressEvent.STARTED_EVENT_CODE: progressListener.uploadEvent(UploadProgressListener.UploadEvent.STARTED); break;
                        case ProgressEvent.CANCELED_EVENT_CODE: progressListener.uploadEvent(UploadProgressListener.UploadEvent.CANCELED); break;
                        case ProgressEvent.COMPLETED_EVENT_CODE: progressListener.uploadEvent(UploadProgressListener.UploadEvent.FINISHED); break;
                        case ProgressEvent.RESET_EVENT_CODE:
                            // A reset event, as on a retried transfer, sets the count back to zero
                            // and reports 0 of dataSize.
                            allTransferedBytes = 0;
                            progressListener.uploadProgressChanged(allTransferedBytes, dataSize);
                            break;
                        default:
                            // Other events add their byte delta to the total. For example, three
                            // 1024-byte events on a 4096-byte file report 1024, 2048 and 3072 of
                            // 4096.
                            allTransferedBytes += progressEvent.getBytesTransferred();
                            progressListener.uploadProgressChanged(allTransferedBytes, dataSize);
                    }
                }
            });
        }      // Put the file into S3.
        try {
            s3Client.putObject(putRequest);
        } catch (AmazonClientException ex) {
            // AmazonClientException also covers service-side errors, so every SDK failure during
            // the put reaches callers as an IOException.
            throw new IOException("Cannot upload file", ex);
        }
        // The URL is built from the bucket and key, not taken from the upload response.
        return s3Client.getUrl(pBucketName, pKey);
    }

    public List<String> getBucketNames() {
        // Unlike uploadFile, SDK exceptions here are not wrapped and propagate unchecked.
        List<Bucket> buckets = s3Client.listBuckets();
        List<String> result = new ArrayList<String>();
        for (Bucket bucket : buckets) {
            result.add(bucket.getName());
        }
        return result;
    }

    public List<Map<String, AttributeValue>> selectAllFromDynamo(String tableName, Map<String,Condition> filter) {
        // The scan filter is applied by DynamoDB after reading each page. A page can therefore
        // come back with no items and still carry a last evaluated key.
        ScanRequest initialRequest = new ScanRequest().withTableName(tableName).withScanFilter(filter);
        Map<String, AttributeValue> lastKeyEncountered = null;
        ScanResult result;
        List<Map<String, AttributeValue>> itemsList = new ArrayList<>();
        do {
            // withExclusiveStartKey changes initialRequest and returns it, so every pass reuses
            // the same request object. The first pass uses a null start key and so reads from the
            // beginning of the table.
            ScanRequest request = initialRequest.withExclusiveStartKey(lastKeyEncountered);
            result = dynamoClient.scan(request);
            List<Map<String, AttributeValue>> items = result.getItems();
            // Every page is collected in memory before the method returns, so a large table yields
            // one large list.
            itemsList.addAll(items);
            // continue from the last key of this page until the table is exhausted
            lastKeyEncountered = result.getLastEvaluatedKey();
        } while (lastKeyEncountered != null);
        return itemsList;
    }

    public void putDataToDynamoTable(String tableName, Map<String,AttributeValue> values) {
        // DynamoDB putItem replaces any existing item with the same primary key.
        dynamoClient.putItem(tableName, values);
    }
}
