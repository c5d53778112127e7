/*
 * Dialog where the user types a file name and picks a directory, then gets the combined path back
 * through a listener. Tapping the directory field opens a FileDialog in directory mode, and the
 * chosen directory fills the field. OK joins directory and name with a slash and adds the default
 * extension when the name has none.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.ui.view.FileDialog;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SaveFileDialog extends DialogFragment{

  public static final String TAG = SaveFileDialog.class.getSimpleName();

  /**
   * Extension without its dot, added when the typed name has none; a blank value means nothing is
   * added.
   */
  private String defaultExt;

  private EditText fileNameEditText;
  private EditText dirNameEditText;
  private FileSelectedListener fileSelectedListener;

  private TextView fileNameLabel;
  private TextView dirNameLabel;

  /**
   * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
   * comes back, so "report" returns "report" while "report.txt" returns "txt".
   */
  private static String getFileExt(String file) {
    return file.substring(file.lastIndexOf(".") + 1, file.length());
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final View view = LayoutInflater.from(getActivity()).inflate(R.layout.save_file_dialog, null);
    fileNameLabel = (TextView) view.findViewById(R.id.file_name_label_text_view);
    dirNameLabel = (TextView) view.findViewById(R.id.file_dir_label_text_view);

    fileNameEditText = (EditText) view.findViewById(R.id.file_name_edit_text);
    dirNameEditText = (EditText) view.findViewById(R.id.file_dir_edit_text);

    fileNameLabel.setText(Utils.getLocalString("fileName", "Name: "));
    dirNameLabel.setText(Utils.getLocalString("dirName", "Directory: "));

    dirNameEditText.setOnClickListener(new DirEditTextOnClickListener());

    return new AlertDialog.Builder(getActivity())
            .setView(view)
            .setCancelable(true)
            .setNegativeButton(Utils.getLocalString("cancelButton", "cancel"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dismiss();
              }
            })
            .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (fileSelectedListener != null) {
                  String dir = dirNameEditText.getText().toString();
                  String fileName = fileNameEditText.getText().toString();
                  // An empty directory or name returns before the listener or dismiss() is called.
                  if (StringUtils.isEmpty(dir) || StringUtils.isEmpty(fileName)) {
                    return;
                  }
                  // Ensures a single trailing separator, so "/sdcard" becomes "/sdcard/".
                  if (!dir.endsWith("/"))
                    dir += '/';

                  // A name equal to its own extension has no dot, so "report" with default "csv"
                  // becomes "report.csv". "notes." gives an empty extension and is left unchanged.
                  if (SaveFileDialog.getFileExt(fileName).equals(fileName) && StringUtils.isNotBlank(defaultExt)) {
                    fileName += "." + defaultExt;
                  }

                  fileSelectedListener.onFileSelected(dir + fileName);
                }
                // Without a listener, the dialog only closes.
                dismiss();
              }
            })
            .create();
  }

  public void setFileSelectedListener(FileSelectedListener fileSelectedListener) {
    this.fileSelectedListener = fileSelectedListener;
  }

  public void setDefaultExt(String defaultExt) {
    this.defaultExt = defaultExt;
  }

  private class DirEditTextOnClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // The picked directory's absolute path replaces the text in the directory field.
      FileDialog dialog = new FileDialog(getActivity(), new File(""));
      dialog.setSelectDirectoryOption(true);
      FileDialog.DirectorySelectedListener directorySelectedListener = new FileDialog.DirectorySelectedListener() {
        @Override
        public void directorySelected(File directory) {
            dirNameEditText.setText(directory.getAbsolutePath());
        }
      };
      dialog.addDirectoryListener(directorySelectedListener);
      dialog.showDialog();
    }
  }

  public interface FileSelectedListener {
    void onFileSelected(String file);
  }
}
