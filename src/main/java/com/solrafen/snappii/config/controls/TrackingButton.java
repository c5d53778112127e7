/*
 * Settings for a tracking button: road type, collection and sync intervals, data mappings, a data
 * source id, notification and autorun flags, and the labels and images for the start and stop
 * states. Road type is given as a string and mapped to an enum, and every other value is stored as
 * set.
 */
package com.solrafen.snappii.config.controls;

import java.util.List;

public class TrackingButton extends SnappiiButton {
    private RoadType roadType;
    /**
     * Null until set.
     */
    private Long collectionTime;
    /**
     * Null until set.
     */
    private Long synchTime;
    private List<TrackingDataMapping> dataMapping;
    private boolean showNotification;
    /**
     * Stays 0 until setDatasourceId is called.
     */
    private int datasourceId;

    /**
     * Labels and images default to empty strings rather than null.
     */
    private String startLabel = "";
    private String stopLabel = "";
    private String startImage = "";
    private String stopImage = "";
    private boolean enableAutorun = false;
    
    public enum RoadType {
    	ROAD, FOOTPATH, BICYCLE, FREE
    } 

    public TrackingButton(SnappiiButton node) {
        super(node);
        // Notifications start off until setShowNotification is called.
        showNotification = false;
    }

	public String getStartImage() {
		return startImage;
	}

	public void setStartImage(String startImage) {
		this.startImage = startImage;
	}

	public String getStopLabel() {
		return stopLabel;
	}

	public void setStopLabel(String stopLabel) {
		this.stopLabel = stopLabel;
	}

	public String getStartLabel() {
		return startLabel;
	}

	public void setStartLabel(String startLabel) {
		this.startLabel = startLabel;
	}

	public String getStopImage() {
		return stopImage;
	}

	public void setStopImage(String stopImage) {
		this.stopImage = stopImage;
	}
	
	public boolean isEnableAutorun() {
		return enableAutorun;
	}
	
	public void setEnableAutorun(boolean enableAutorun) {
		this.enableAutorun = enableAutorun;
	}
	
    public RoadType getRoadType() {
        return roadType;
    }

    /**
     * Matching is case-sensitive and exact. "road", "footpath" and "bicycle" pick their types, and
     * any other string, such as "Road", gives FREE. A null argument throws.
     */
    public void setRoadType(String roadType) {
        if(roadType.equals("road")){
            this.roadType = RoadType.ROAD;
        } else if (roadType.equals("footpath")) {
        	this.roadType = RoadType.FOOTPATH;
        } else if (roadType.equals("bicycle")) {
        	this.roadType = RoadType.BICYCLE;
        } else {
        	this.roadType = RoadType.FREE;
        }
    }

    public Long getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(Long collectionTime) {
        this.collectionTime = collectionTime;
    }

    public Long getSynchTime() {
        return synchTime;
    }

    public void setSynchTime(Long synchTime) {
        this.synchTime = synchTime;
    }

    public List<TrackingDataMapping> getDataMapping() {
        return dataMapping;
    }

    public void setDataMapping(List<TrackingDataMapping> dataMapping) {
        this.dataMapping = dataMapping;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

	public int getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(int datasourceId) {
		this.datasourceId = datasourceId;
	}
}
