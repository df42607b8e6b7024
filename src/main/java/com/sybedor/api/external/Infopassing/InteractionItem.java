/*
 * Describes one value to be collected: its field, its kind, an optional array of choices and a
 * validator, plus the answer once it is set. The factory methods pick the kind. The constructor
 * defaults choices to an empty array and the validator to one that accepts everything, so those
 * getters return null only if a caller passed null.
 */
package com.sybedor.api.external.Infopassing;

public class InteractionItem {
	private final InteractionField field;
	private final InteractionItemType type;

	/**
	 * This stays null until setSelectedValue is called, so callers must treat null as no answer
	 * yet.
	 */
	private String selectedValue = null;
	private String[] choices;

	private Validator validator;

	/**
	 * Rules for a typed entry; items built without one get AcceptAllValidator, which passes any
	 * value.
	 */
	public interface Validator {
		int getMaxLength();

		int getMinLength();

		boolean isEntryComplete(String value);

		boolean isPartialEntryValid(String valueSoFar);
	}

	// Int item
	public static InteractionItem makeIntItem(InteractionField field) {
		return new InteractionItem(InteractionItemType.INT, field);
	}

	// Int item
	public static InteractionItem makeIntItem(InteractionField field,
			Validator validator) {
		InteractionItem result = new InteractionItem(InteractionItemType.INT,
				field);
		result.validator = validator;
		return result;
	}

	// Float item
	public static InteractionItem makeFloatItem(InteractionField field) {
		return new InteractionItem(InteractionItemType.FLOAT, field);
	}

	// Float item
	public static InteractionItem makeFloatItem(InteractionField field,
			Validator validator) {
		InteractionItem result = new InteractionItem(
				InteractionItemType.FLOAT, field);
		result.validator = validator;
		return result;
	}

	// List item
	public static InteractionItem makeListItem(InteractionField field,
			String[] items) {
		InteractionItem result = new InteractionItem(InteractionItemType.LIST,
				field);
		// The array is stored as given, not copied, so later changes by the caller show through
		// getChoices.
		result.choices = items;
		return result;
	}

	// Prompt
	public static InteractionItem makePrompt(InteractionField field,
			String[] transferStrings) {
		InteractionItem result = new InteractionItem(
				InteractionItemType.EXTERNAL_PROMPT_REQUIRED, field);
		// Prompt items reuse the choices array to carry the transfer strings, which are read back
		// through getChoices.
		result.choices = transferStrings;
		return result;
	}

	// String item
	public static InteractionItem makeStringItem(InteractionField field) {
		return new InteractionItem(InteractionItemType.STRING, field);
	}

	// String item
	public static InteractionItem makeStringItem(InteractionField field,
			Validator validator) {
		InteractionItem result = new InteractionItem(InteractionItemType.STRING,
				field);
		result.validator = validator;
		return result;
	}

	// package-private constructor
	InteractionItem(InteractionItemType type, InteractionField field) {
		this.type = type;
		this.field = field;

		this.choices = new String[] {};
		this.validator = new AcceptAllValidator();
	}

	public String[] getChoices() {
		return choices;
	}

	public InteractionField getField() {
		return field;
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	public InteractionItemType getType() {
		return type;
	}

	public Validator getValidator() {
		return validator;
	}

	public void setSelectedValue(String selectedValue) {
		this.selectedValue = selectedValue;
	}

}
