/*
 * Edits numeric fields as formatted text, building on StringElement. The formatter comes from the
 * spec's NumberFormat, or from a default DecimalFormat, and is wrapped so that empty text and null
 * map to each other. When the field has a measure unit, the unit's scale fixes the fraction
 * digits, its precision caps the integer digits, and its symbol becomes the label suffix; the
 * reading methods refresh both of these each time. setFieldValue coerces incoming numbers to the
 * field's value class, or wraps them with the current unit when the field holds measured values.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.view.entity.Form;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.domain.common.MeasuredValue;
import com.elvovia.noah.domain.common.SimpleMeasuredValue;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

/**
 * Class providing a UI element for editing numeric fields
 *
 */
public class NumberElement extends StringElement {

	/** The field's measuring unit (can be null) */
	MeasureUnit unit;

	/**
	 * The unit is read only after super has run, because the formatter may be built during super
	 * construction while unit is still null.
	 */
	public NumberElement(Form form, EntityFieldSpec fieldSpec)
		throws NoahException {

		super(form, fieldSpec);

		unit = getFieldUnit();
	}

	@Override
	protected JFormattedTextField.AbstractFormatter createFormatter() throws NoahException {

		NoahContext context = getContext();
		NullableNumberFormatter formatter = null;

		try {
			NumberFormat format =
					((NumberFieldSpec) getSpec()).getFormat();

			if (format == null)
				format = new DecimalFormat();

			// Both branches build the same formatter; only the unit branch then applies the unit's
			// digit limits.
			if (unit == null) {
				formatter = new NullableNumberFormatter(format);

			} else {
				formatter = new NullableNumberFormatter(format);

				updateFormatter(formatter);
			}

		} catch (Exception ex) {
			// After a failure the exception goes to the context, and null is returned as the
			// formatter.
			context.handleException(ex);
		}

		return formatter;
	}

	protected void updateFormatter() throws NoahException {

		// The unit is re-read on each call, so a changed unit is reflected in the editor's format.
		unit = getFieldUnit();

		JBoundTextField editor = (JBoundTextField) getEditorComponent();

		NumberFormatter formatter = (NumberFormatter)
				editor.getFormatterFactory().getFormatter(editor);

		updateFormatter(formatter);
	}

	protected void updateFormatter(NumberFormatter formatter)
		throws NoahException {
		// Without a unit, the formatter keeps whatever format it already has.
		if (unit == null)
			return;

		NoahContext context = getContext();

		NumberFormat format = (NumberFormat) formatter.getFormat();

		if (format == null)
			format = new DecimalFormat();

		try {
			// Scale sets both the minimum and the maximum fraction digits; for example, scale 2
			// shows 3.5 as 3.50. Precision caps the integer digits.
			format.setMaximumFractionDigits(unit.getScale(context));
			format.setMinimumFractionDigits(unit.getScale(context));

			format.setMaximumIntegerDigits(unit.getPrecision(context));

		} catch (Exception ex) {
			context.logException(ex);
		}

		formatter.setFormat(format);
	}

	/**
	 * Gets the value of the basic field (w/o units)
	 *
	 * @return
	 * @throws NoahException
	 */
	@Override
	protected Object getBasicFieldValue() throws NoahException {
		Object value = super.getFieldValue();

		NoahContext context = getContext();
		Class<?> cls = getValueClass();

		// A measured value is given the context and unwrapped to its bare number for editing.
		if (MeasuredValue.class.isAssignableFrom(cls)) {
			if (value != null) {
				((MeasuredValue) value).setContext(context);
				value = ((MeasuredValue) value).getValue();
			}

			updateFormatter();
		}

		if (unit != null)
			setLabelSuffix(unit.getSymbol(context));

		return value;
	}

	@Override
	public Object getFieldValue() throws NoahException {
		NoahContext context = getContext();

		Object value = super.getFieldValue();

		Class<?> cls = getValueClass();

		// Unlike getBasicFieldValue, the measured value is returned as is; only the formatter and
		// the unit suffix are refreshed.
		if (MeasuredValue.class.isAssignableFrom(cls))
			updateFormatter();

		if (unit != null)
			setLabelSuffix(unit.getSymbol(context));

		return value;
	}

	@Override
	public void setFieldValue(Object value) throws NoahException {
		NumberFormat format = ((NumberFieldSpec) getSpec()).getFormat();

		NoahContext context = getContext();
		Class<?> cls = getValueClass();

		// Integer, Long and Double values are wrapped with the current unit; values of any other
		// type pass through unchanged.
		if (MeasuredValue.class.isAssignableFrom(cls)) {
			if (value instanceof Integer)
				value = new SimpleMeasuredValue(context,
							((Integer) value).intValue(), unit);
			else if (value instanceof Long)
				value = new SimpleMeasuredValue(context,
							((Long) value).longValue(), unit);
			else if (value instanceof Double)
				value = new SimpleMeasuredValue(context,
						((Double) value).doubleValue(), unit);

		} else {
			// The spec format's fraction digits choose the path: with decimals, integers are
			// widened; without them, or with no spec format, values are narrowed.
			if (format != null && format.getMaximumFractionDigits() > 0) {
				if (cls == Double.class || cls == double.class) {
					if (value instanceof Integer)
						value = Double.valueOf(((Integer) value).doubleValue());
					else if (value instanceof Long)
						value = Double.valueOf(((Long) value).doubleValue());					
				} else if (cls == BigDecimal.class) {
					// Integer and Long go through a double, so values beyond 2^53 may lose
					// precision. A Double uses BigDecimal.valueOf, so 0.1 becomes exactly 0.1 and
					// not its binary expansion.
					if (value instanceof Integer)
						value = new BigDecimal(((Integer) value).doubleValue());
					else if (value instanceof Long)
						value = new BigDecimal(((Long) value).doubleValue());
					else if (value instanceof Double)
						value = BigDecimal.valueOf(((Double) value).doubleValue());					
				}

			} else {
				// Narrowing keeps only the low-order bits and truncates toward zero; for example,
				// Long 2147483648 becomes -2147483648 and Double 2.9 becomes 2.
				if (cls == Integer.class || cls == int.class) {
					if (value instanceof Long || cls == long.class)
						value = Integer.valueOf(((Long) value).intValue());
					else if (value instanceof Double)
						value = Integer.valueOf(((Double) value).intValue());

				} else if (cls == Long.class || cls == long.class) {
					// Integer widens to Long exactly; a Double is truncated, so -2.7 becomes -2.
					if (value instanceof Integer || cls == int.class)
						value = Long.valueOf(((Integer) value).longValue());
					else if (value instanceof Double)
						value = Long.valueOf(((Double) value).longValue());
				}
			}
		}

		super.setFieldValue(value);
	}

	/**
	 * Number formatter mapping empty text to null and back
	 */
	protected class NullableNumberFormatter extends NumberFormatter {

		private static final long serialVersionUID = -6011674898600949945L;

		static final String EMPTY = "";

		public NullableNumberFormatter() {
		}

		public NullableNumberFormatter(NumberFormat format) {
			super(format);
		}

		@Override
		public Object stringToValue(String text)
			throws ParseException {

			// Only exactly empty text means no value; text made of spaces still goes to the number
			// parser.
			if (text == null || text.equals(EMPTY))
				return null;

			return super.stringToValue(text);
		}

		@Override
		public String valueToString(Object value)
			throws ParseException {

			// A null value shows as null text rather than being formatted.
			if (value == null)
				return null;

			return super.valueToString(value);
		}
	}
}
