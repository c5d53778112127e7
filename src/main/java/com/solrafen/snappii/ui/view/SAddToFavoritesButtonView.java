/*
 * Shows a favorites toggle button that, in reference mode, asks whether the current datasource
 * item is already in the favorites datasource and switches its image and title between the add and
 * remove states. setControlId loads the AddToFavoritesButton config, which refresh, setButtonState
 * and the attach and detach hooks read, so it has to run before any of them. refresh swaps the
 * image, text and linked label for a spinner while the async lookup runs, then stores the matching
 * favorites record's primary key. While attached, the view listens for invalidations of the
 * favorites datasource and refreshes when a record is added or the stored record changes.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SAddToFavoritesButtonView extends SCustomButtonView implements DataSourceInvalidateListener, Refreshable, StatesSupporting {

	AddToFavoritesButton control;

    private DatasourceItem datasourceItem;
	private ButtonState buttonState;
	private ProgressBar progressBar;
    SnappiiButton linkedControl;
    /**
     * Primary key of the matching favorites record, or empty when none was found;
     * onDataSourceInvalidated reacts to changes of this record only while it is non-empty.
     */
    private String favoritesItemPrimaryKey = "";

    public SAddToFavoritesButtonView(Context context) {
		super(context);
	}

	public SAddToFavoritesButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SAddToFavoritesButtonView(Context context, ButtonType buttonType) {
		super(context, buttonType);
	}

	public SAddToFavoritesButtonView(Context context, ButtonType buttonType, ButtonTheme buttonTheme) {
		super(context, buttonType, buttonTheme);
	}

    public void setDatasourceItem(DatasourceItem item) {
        this.datasourceItem = item;
    }

    /**
     * BUTTON_TEXT gets a themed text button and BUTTON_IMAGE an unthemed image button; any other
     * control type throws IllegalArgumentException before any view setup happens.
     */
    public static SAddToFavoritesButtonView createView(Context context, SnappiiButton buttonConfig, DatasourceItem datasourceItem) {
		SAddToFavoritesButtonView view;
		switch (buttonConfig.getControlType()) {
			case BUTTON_TEXT: {
				view = new SAddToFavoritesButtonView(context, SCustomButtonView.ButtonType.TEXT_BUTTON, SCustomButtonView.ButtonTheme.getButtonThemeForControl(buttonConfig));
				break;
			}
			case BUTTON_IMAGE: {
				view = new SAddToFavoritesButtonView(context, SCustomButtonView.ButtonType.IMAGE_BUTTON);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type of control: " + buttonConfig.getControlType().toString());
			}
		}
		view.setFrame(buttonConfig.getFrame());
		view.setControlId(buttonConfig.getControlId());
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.setDatasourceItem(datasourceItem);
        return view;
	}

    @Override
    protected void init(ButtonType buttonType, ButtonTheme buttonTheme) {
		super.init(buttonType, buttonTheme);
		// New buttons start in the add (POSITIVE) state; the spinner is added hidden and centred,
		// so startUpdate and finishUpdate only have to toggle its visibility.
		buttonState = ButtonState.POSITIVE;
		progressBar = new ProgressBar(getContext());
		FrameLayout.LayoutParams progressBarLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		progressBarLp.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(progressBarLp);
		progressBar.setVisibility(GONE);
		progressBar.setIndeterminate(true);
		container.addView(progressBar);
	}

	@Override
	public void setControlId(String controlId) {
		super.setControlId(controlId);
		// The cast requires the control id to name an AddToFavoritesButton; a linked control is
		// looked up only when its id is not blank, and its title then replaces this control's
		// title in the add state.
		control = (AddToFavoritesButton) SnappiiApplication.getConfig().getControlById(getControlId());
        if (StringUtils.isNotBlank(control.getLinkedControlId())) {
            linkedControl = (SnappiiButton)SnappiiApplication.getConfig().getControlById(control.getLinkedControlId());
        }
    }

	private void startUpdate() {
		// INVISIBLE rather than GONE keeps the button's layout size while the spinner stands in
		// for its content.
		buttonImage.setVisibility(INVISIBLE);
		buttonText.setVisibility(INVISIBLE);
		if (linkedLabel != null) {
			((View) linkedLabel).setVisibility(INVISIBLE);
		}
		progressBar.setVisibility(VISIBLE);
	}

	private void finishUpdate() {
		buttonImage.setVisibility(VISIBLE);
		buttonText.setVisibility(VISIBLE);
		if (linkedLabel != null) {
			((View) linkedLabel).setVisibility(VISIBLE);
		}
		progressBar.setVisibility(GONE);
	}

	@Override
	public void refresh() {
        // Only reference mode with an item set triggers a lookup; otherwise the state stays as it
        // is.
        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE && datasourceItem != null) {
            startUpdate();
            FavoritesUtils.requestFromFavorites(datasourceItem, SnappiiApplication.getInstance().getUserInfo().getID(), control.getDataSourceId(), new AsyncHandler<DataSourceSelectResult>() {
                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    // Any hit counts as already favorited, and the first item's key is kept so a
                    // later invalidation of that record refreshes the button; a failed or empty
                    // result resets to add and clears the key.
                    if (result.isSuccess() && result.getTotal() > 0) {
                        setButtonState(ButtonState.NEGATIVE);
                        favoritesItemPrimaryKey = result.getItems().get(0).getPrimaryKey();
                    } else {
                        setButtonState(ButtonState.POSITIVE);
                        favoritesItemPrimaryKey = "";
                    }
                    finishUpdate();
                }

                @Override
                public void onError(Exception ex) {
                    // On error the previous state and key are kept and only the spinner is hidden.
                    finishUpdate();
                }
            });
        }
	}

	@Override
	public void setLinkedLabel(SView linkedLabel) {
		super.setLinkedLabel(linkedLabel);
		// Refreshing here lets the newly linked label pick up the current title.
		refresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration is keyed by the favorites datasource id, matching the unregister call in
		// onDetachedFromWindow.
		DataSourceManager.getInstance().registerInvalidateListener(this, control.getDataSourceId());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DataSourceManager.getInstance().unregisterInvalidateListener(this, control.getDataSourceId());
	}

	@Override
	public void setButtonState(ButtonState buttonState) {
		// With no value the state is left unchanged and only logged. Otherwise NEGATIVE uses the
		// remove image and remove title, while POSITIVE uses the normal image and the linked
		// control's title if there is one, else this control's title.
		SImageValue value = getValue();
		if (value == null) {
			Log.d(TAG, "Value of AddToFavoritesButton is null");
		} else {
			this.buttonState = buttonState;
			String url;
			if (buttonState == ButtonState.NEGATIVE) {
				url = control.getRemoveImageUrl();
			} else {
				url = control.getImageUrl();
			}
            String title;
            if (buttonState == ButtonState.NEGATIVE) {
                title = control.getRemoveTitle();
            } else if (linkedControl != null) {
                title = linkedControl.getTitle();
            } else {
                title = control.getTitle();
            }
			value.setPath(url);
			value.setTextValue(title);
			setValue(value);
            // The linked label mirrors the button title so both show the same action.
            SView label = getLinkedLabel();
            if (label != null) {
                SValue labelVal = label.getValue();
                labelVal.setTextValue(title);
                label.setValue(labelVal);
            }
		}
	}

	@Override
	public ButtonState getButtonState() {
		return buttonState;
	}

	@Override
	public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys) {
		// Only this control's datasource matters: any RECORD_ADDED triggers a refresh, and other
		// reasons trigger one only when the affected keys include the stored favorites key, so
		// with an empty key only additions count. Calls off the UI thread are posted to the view,
		// since refresh changes views.
		if (dataSourceId == control.getDataSourceId()
                && (reason == Reason.RECORD_ADDED || (StringUtils.isNotEmpty(favoritesItemPrimaryKey) && affectedRecordsPrimaryKeys.contains(favoritesItemPrimaryKey)))) {
            if (ViewUtils.isInUIThread()) {
                refresh();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
		}
	}
}
