package com.solrafen.snappii.utils;

public class DataSourceEnums {

	public enum AggregateFunctionType { NONE, COUNT, SUM, AVG, MAX, MIN, FIRST, LAST, CUSTOM }

	/**
	 * What a data-source form action does with the record: the config's "submissionType", "add"
	 * (also the default) or "update".
	 */
	public enum SubmissionType {
		ADD("add"), UPDATE("update");

		private final String value;

		SubmissionType(String value) {
			this.value = value;
		}

		public static SubmissionType fromValue(String value) {
			for (SubmissionType type : values()) {
				if (type.value.equalsIgnoreCase(value)) {
					return type;
				}
			}
			return ADD;
		}
	}

	/**
	 * Where an update form takes its record from: the config's "fillFormFrom". "currentItem" is
	 * the item the form was opened on; anything else means the action's server filter (null).
	 */
	public enum FillFormFrom {
		CURRENT_ITEM("currentItem");

		private final String value;

		FillFormFrom(String value) {
			this.value = value;
		}

		public static FillFormFrom fromValue(String value) {
			for (FillFormFrom from : values()) {
				if (from.value.equalsIgnoreCase(value)) {
					return from;
				}
			}
			return null;
		}
	}
}
