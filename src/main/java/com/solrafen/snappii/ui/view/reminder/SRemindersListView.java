/*
 * Shows the stored alarm records as a list inside a FrameLayout and keeps the database and
 * scheduled alarms in step with what the user does there. createAdapter loads every record through
 * AlarmHelper into a RemindersAdapter, whose ViewHolder rows send clicks, delete taps and switch
 * toggles back to the view through ItemListener. Editing a row or choosing the menu item opens
 * AddAlarmActivity for a result, and onActivityResult stores the returned record, reschedules it
 * and reloads the list. The helper is created in init, closed and nulled on detach and recreated
 * on attach, so reloading does nothing while the view is detached.
 */
package com.solrafen.snappii.ui.view.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.activities.AddAlarmActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.values.SValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SRemindersListView extends FrameLayout implements Refreshable, SView, WaitActivityResult, WantToAppMenu {

	private static String TAG = SRemindersListView.class.getSimpleName();

	/**
	 * Matched against the SBundle in onActivityResult, so results meant for other controls are
	 * ignored.
	 */
	private String controlId;

	private SnappiiFrame frame;

	private ListView listView;

	/**
	 * Null only between onDetachedFromWindow and the next onAttachedToWindow; createAdapter checks
	 * for this.
	 */
	private AlarmHelper alarmHelper;

	/**
	 * Each constructor runs init, which inflates the layout and loads the records at once.
	 */
	public SRemindersListView(Context context) {
		super(context);
		init();
	}

	public SRemindersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SRemindersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Builds the view from button config, copying its frame and control id; the id must be set
	 * before any activity is started, since startAlarmActivity reads it.
	 */
	public static SView createView(Context context, SnappiiButton btn) {
		SRemindersListView pickerView = new SRemindersListView(context);

		pickerView.setFrame(btn.getFrame());
		pickerView.setControlId(btn.getControlId());

		return pickerView;
	}

	@Override
	public SnappiiFrame getFrame() {
		return this.frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public SValue getValue() {
		return null;
	}

	@Override
	public void setValue(SValue value) {

	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String id) {
		this.controlId = id;
	}

	@Override
	public void setSViewListener(SViewListener sViewListener) {
	}

	/**
	 * The request code comes from an SBundle holding this view's control id, and onActivityResult
	 * accepts only bundles with the same id. The cast requires the hosting context to be a
	 * TabBottomAppActivity.
	 */
	private void startAlarmActivity(Intent intent) {
		SBundle sb = new SBundle(getControlId());
		int requestCode = ActivityResultBus.getInstance().generateRequestCode(sb);
		TabBottomAppActivity act = ((TabBottomAppActivity) getContext());
		act.startActivityForResult(intent, requestCode);
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.reminders_list, this, true);

		listView = (ListView) findViewById(R.id.reminders_list);

		alarmHelper = new AlarmHelper(getContext());
		createAdapter();
	}

	/**
	 * Each call runs a fresh query and replaces the adapter, so refresh and onActivityResult both
	 * show the current table. The listener is set before setAdapter because each ViewHolder copies
	 * it when its row is first inflated.
	 */
	private void createAdapter() {
		if (alarmHelper == null) {
			return;
		}
		try {
			List<AlarmRecord> alarms = alarmHelper.getAllAlarms();
			RemindersAdapter adapter = new RemindersAdapter(getContext(), R.layout.reminders_list, alarms);
			adapter.setItemsListener(new ItemListener() {
				@Override
				public void itemClicked(int position, AlarmRecord alarm) {

					// Passing the record as the "alarm" extra opens the editor on that reminder.
					Intent config = new Intent(getContext(), AddAlarmActivity.class);
					config.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					config.putExtra("alarm", alarm);
					startAlarmActivity(config);
				}

				@Override
				public void itemDelete(int position, AlarmRecord alarm) {
					// If removeAlarm throws, the alarm stays scheduled and stays in the list,
					// because the later steps are skipped. ArrayAdapter.remove also redraws the
					// list.
					try {
						alarmHelper.removeAlarm(alarm);
						SnappiiAlarmManager.deactivateAlarm(getContext(), alarm);
						((RemindersAdapter) listView.getAdapter()).remove(alarm);
					} catch (SQLException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}

				@Override
				public void itemChanged(int position, AlarmRecord alarm) {
					// The row's switch listener has already changed the record's active flag, so
					// this saves that flag and then reschedules or cancels the alarm to match.
					try {
						alarmHelper.updateAlarm(alarm);
						SnappiiAlarmManager.updateAlarm(getContext(), alarm);
						((RemindersAdapter) listView.getAdapter()).notifyDataSetChanged();
					} catch (SQLException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			});
			listView.setAdapter(adapter);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void refresh() {
		createAdapter();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The first attach after construction skips this, because init has already created the
		// helper. Only a reattach after a detach reopens it and reloads.
		if (alarmHelper == null) {
			alarmHelper = new AlarmHelper(getContext());
			createAdapter();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (alarmHelper != null) {
			alarmHelper.close();
			alarmHelper = null;
		}
	}

	@Override
	public boolean onActivityResult(SBundle sb) {
		boolean result = false;
		if (getControlId().equals(sb.getControlId()) && sb.getResultCode() == Activity.RESULT_OK) {
			AlarmRecord modifiedRecord = (AlarmRecord) sb.getData().getSerializableExtra("alarm");
			// Uses its own helper, closed in finally, because the field may be null while the view
			// is detached.
			AlarmHelper helper = new AlarmHelper(getContext());
			try {
				// The old schedule is cancelled before the record is replaced by remove plus add,
				// and the new record is activated only after it is stored. A SQLException skips
				// the remaining steps.
				SnappiiAlarmManager.deactivateAlarm(getContext(), modifiedRecord);
				helper.removeAlarm(modifiedRecord);
				helper.add(modifiedRecord);
				SnappiiAlarmManager.activateAlarm(getContext(), modifiedRecord);
			} catch (SQLException e) {
				Log.e(TAG, "Errror", e);
			} finally {
				helper.close();
			}

			createAdapter();
		}
		return result;
	}

	@Override
	public List<CustomMenuItem> getCustomMenuItem() {
		CustomMenuItem newReminderItem = new CustomMenuItem();
		newReminderItem.action = new Runnable() {
			@Override
			public void run() {
				// With no "alarm" extra, the editor opens for a new reminder.
				Intent config = new Intent(getContext(), AddAlarmActivity.class);
				config.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startAlarmActivity(config);
			}
		};
		// The item has an empty title and shows only its icon.
		newReminderItem.title = "";
		newReminderItem.icon = getResources().getDrawable(R.drawable.ic_action_new);
		return Arrays.asList(newReminderItem);
	}

	private static class RemindersAdapter extends ArrayAdapter<AlarmRecord> {

		private LayoutInflater inflater;
		private ItemListener itemsListener;

		public RemindersAdapter(Context context, int resource, List<AlarmRecord> objects) {
			super(context, resource, objects);
			this.inflater = LayoutInflater.from(context);
		}

		public void setItemsListener(ItemListener itemsListener) {
			this.itemsListener = itemsListener;
		}

		/**
		 * There are two view types, so even and odd rows are recycled apart and each keeps its own
		 * background colour.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions 0, 2, 4 return type 0 and get the list background in bind. Positions 1, 3,
			// 5 return type 1 and get the alternate background.
			return position % 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				View itemView = inflater.inflate(R.layout.reminders_list_item, parent, false);
				viewHolder = new ViewHolder(itemView, itemsListener);
				itemView.setTag(viewHolder);
			} else {
				// A recycled row brings back its holder through the tag set when it was inflated.
				viewHolder = (ViewHolder) convertView.getTag();
			}

			AlarmRecord item = getItem(position);
			viewHolder.bind(position, item, getItemViewType(position));

			return viewHolder.itemView;
		}
	}

	private static class ViewHolder {
		private TextView reminderName;
		private TextView reminderText;
		private TextView reminderDate;
		private Switch enabler;
		private ImageButton deleteButton;

		private ViewGroup itemView;

		private ItemListener itemListener;

		public ViewHolder(View view, ItemListener itemListener) {
			this.itemView = (ViewGroup) view;
			this.itemListener = itemListener;
			reminderName = (TextView) view.findViewById(R.id.reminder_name);
			reminderText = (TextView) view.findViewById(R.id.reminder_text);
			reminderDate = (TextView) view.findViewById(R.id.reminder_date);
			enabler = (Switch) view.findViewById(R.id.reminder_enabler);
			deleteButton = (ImageButton) view.findViewById(R.id.remove_button);
			// Colours from the app config are applied once per inflated row, not on every bind.
			reminderName.setTextColor(SnappiiApplication.getConfig().getListHeaderColor().toColor());
			reminderText.setTextColor(SnappiiApplication.getConfig().getListTextColor().toColor());
			reminderDate.setTextColor(SnappiiApplication.getConfig().getListTextColor().toColor());
			enabler.setTextColor(SnappiiApplication.getConfig().getListHeaderColor().toColor());
			deleteButton.setColorFilter(new PorterDuffColorFilter(SnappiiApplication.getConfig().getListHeaderColor().toColor(), PorterDuff.Mode.MULTIPLY));
		}

		/**
		 * The listeners are rebuilt on every bind so that they capture this position and record. A
		 * recycled row then acts on the record it now shows.
		 */
		public void bind(final int position, final AlarmRecord alarmRecord, int viewType) {
			reminderText.setText(alarmRecord.getDescription());
			reminderName.setText(alarmRecord.getName());

			// drop the listener of a recycled row so setChecked doesn't change its previous record
			enabler.setOnCheckedChangeListener(null);
			enabler.setChecked(alarmRecord.isActive());

			switch (alarmRecord.getType()) {
				case ONE_SHOT:
				case REPEATBLE: {
					// One-shot and repeatable reminders show their full date and time. Alarms show
					// only the time, followed by their active days.
					reminderDate.setText(DateTimeUtils.formatDateToLocalString(alarmRecord.getStartTime(), DataType.DATETIME));
					break;
				}
				case ALARM: {
					String dayNames = getDaysString(alarmRecord);
					reminderDate.setText(DateTimeUtils.formatDateToLocalString(alarmRecord.getStartTime(), DataType.TIME) + " " + dayNames);
					break;
				}
			}

			if (viewType == 0) {
				itemView.setBackgroundColor(SnappiiApplication.getConfig().getListBackgroundColor().toColor());
			} else {
				itemView.setBackgroundColor(SnappiiApplication.getConfig().getListAltBackgroundColor().toColor());
			}

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemListener != null) {
						itemListener.itemDelete(position, alarmRecord);
					}
				}
			});

			enabler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The record is mutated here, before itemChanged saves it.
					alarmRecord.setActive(isChecked);
					if (itemListener != null) {
						itemListener.itemChanged(position, alarmRecord);
					}
				}
			});

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemListener.itemClicked(position, alarmRecord);
				}
			});
		}

		/**
		 * Marks each active day index in a table sized to dayShortNames. It then scans for runs of
		 * consecutive marked days and turns each run into text. A run of one gives one name, a run
		 * of two gives "a, b", and a longer run gives "a - c". The runs are joined with ", ". An
		 * empty day set gives "".
		 */
		private String getDaysString(AlarmRecord alarmRecord) {
			String result = "";
			if (!alarmRecord.getActiveDays().isEmpty()) {
				boolean[] registry = new boolean[DateTimeUtils.dayShortNames.size()];
				Arrays.fill(registry, false);

				for (Integer i : alarmRecord.getActiveDays()) {
					registry[i] = true;
				}

				ArrayList<String> attomees = new ArrayList<>();
				int i = 0;
				while (i < registry.length) {
					int periodStart = -1;
					// This default closes a run that reaches the last day. For days {5, 6} with
					// seven names, the loop ends at i=7, periodEnd stays 7, and length=1 gives
					// names 5 and 6 joined by a comma.
					int periodEnd = registry.length;
					for (; i < registry.length; i++) {
						if (registry[i]) {
							if (periodStart == -1) {
								periodStart = i;
							}
							continue;
						}
						if (periodStart != -1) {
							periodEnd = i;
							break;
						}
					}

					if (periodStart != -1) {
						// build string
						String startName = DateTimeUtils.dayShortNames.get(periodStart);
						String endName = DateTimeUtils.dayShortNames.get(periodEnd - 1);
						// This counts the days in the run minus one. For days {0, 1, 2, 4}, the
						// first pass finds start 0 and end 3, so length is 2 and gives "name0 -
						// name2". The second pass finds start 4 and end 5, so length is 0 and
						// gives "name4". The result is "name0 - name2, name4".
						int length = periodEnd - periodStart - 1;
						if (length == 0) {
							attomees.add(startName);
						} else if (length == 1) {
							attomees.add(startName + ", " + endName);
						} else {
							attomees.add(startName + " - " + endName);
						}
					} else {
						// When a pass finds no marked day, i is already at the end; this step only
						// ends the outer loop.
						i++;
					}
				}
				result = Joiner.on(", ").join(attomees);
			}
			return result;
		}

	}

	/**
	 * Row events are passed from each ViewHolder to the view that owns the list. The position is
	 * sent along, but the view's handlers act only on the record.
	 */
	interface ItemListener {
		void itemClicked(int position, AlarmRecord alarm);

		void itemDelete(int position, AlarmRecord alarm);

		void itemChanged(int position, AlarmRecord alarm);
	}
}
