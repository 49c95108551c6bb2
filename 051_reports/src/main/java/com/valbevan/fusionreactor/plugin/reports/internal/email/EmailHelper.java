package com.valbevan.fusionreactor.plugin.reports.internal.email;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.reports.internal.reports.AttachmentFlags;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the metric cells of the report emails. Each cell is a map of strings for one entry of a
 * row list in the report template:
 * <ul>
 * <li>"name": the metric name, "unit": its unit text,</li>
 * <li>"value": this period's value, "previous": the previous period's value ("N/A" when there is
 * none), "change": the difference to the previous period ("" when there is none),</li>
 * <li>"target": the target ("N/A" when none is set), "status": "good", "bad" or "none" as the value
 * meets the target or not, and "colour": the colour for that status,</li>
 * <li>"arrow": the content id of the arrow image for the direction of change: "arrow-up",
 * "arrow-down" or "arrow-neutral" (no change, or no previous value). The arrow used is recorded in
 * the {@link AttachmentFlags} so the image gets attached.</li>
 * </ul>
 * A negative previous value means the previous period is unknown.
 */
public final class EmailHelper {

	public static final String COLOUR_GOOD = "#5fbc41";
	public static final String COLOUR_BAD = "#d9534f";
	public static final String COLOUR_NONE = "#777777";

	private static final String NOT_AVAILABLE = "N/A";

	private EmailHelper() {
	}

	/**
	 * Changes a configured target to fit the length of the period a report covers.
	 */
	public interface ITargetModifier {
		/**
		 * @param target the configured target, may be null
		 * @return the target for the period; null for a null target
		 */
		Number modify(Number target);
	}

	/**
	 * Leaves the target as configured (a daily report).
	 */
	public static class NoOpModifier implements ITargetModifier {
		public Number modify(Number target) {
			return target;
		}
	}

	/**
	 * Multiplies a daily target by the number of days a report covers, e.g. a target of 2 outages
	 * becomes 14 for a week.
	 */
	public static class TargetModifier implements ITargetModifier {
		private final int days;

		public TargetModifier(int days) {
			this.days = days;
		}

		public Number modify(Number target) {
			if (target == null) {
				return null;
			}
			return target.doubleValue() * days;
		}
	}

	/**
	 * Writes a metric value as text for the email.
	 */
	public interface IValueModifier {
		String modify(double value);
	}

	/**
	 * A percentage with two decimals, e.g. 99.5 gives "99.50%".
	 */
	public static class PercentageModifier implements IValueModifier {
		public String modify(double value) {
			return Formatter.formatAsPercentage(value, true);
		}
	}

	/**
	 * A whole number with thousands separators, e.g. 12345.6 gives "12,346".
	 */
	public static class IntegerModifier implements IValueModifier {
		public String modify(double value) {
			return Formatter.addCommas(Formatter.round(value));
		}
	}

	/**
	 * A number rounded to two decimals, e.g. 5.4321 gives "5.43".
	 */
	public static class DecimalRoundingModifier implements IValueModifier {
		public String modify(double value) {
			return String.valueOf(Formatter.round(value, 2));
		}
	}

	/**
	 * A time in milliseconds, rounded, e.g. 120.4 gives "120ms".
	 */
	public static class MillisecondModifier implements IValueModifier {
		public String modify(double value) {
			return Formatter.addCommas(Formatter.round(value)) + "ms";
		}
	}

	/**
	 * A duration in milliseconds written as HH:MM:SS, e.g. 5400000 gives "01:30:00"; it also reads
	 * that form back (the downtime target is entered as HH:MM:SS).
	 */
	public static class DowntimeModifier implements IValueModifier {
		public String modify(double value) {
			return Formatter.formatDurationInMs((long) value, false);
		}

		/**
		 * @param duration "HH:MM:SS", "MM:SS" or "SS"
		 * @return the duration in milliseconds; 0 when the text does not read as such a duration
		 */
		public long modify(String duration) {
			if (duration == null) {
				return 0;
			}
			String[] parts = duration.trim().split(":");
			if (parts.length > 3) {
				return 0;
			}
			long seconds = 0;
			try {
				for (String part : parts) {
					seconds = seconds * 60 + Long.parseLong(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds * 1000L;
		}
	}

	/**
	 * Builds the cell of one standard metric.
	 *
	 * @param name          the metric name
	 * @param unit          the unit text shown with it
	 * @param previous      the previous period's value, negative when unknown
	 * @param current       this period's value
	 * @param target        the target, null when none is set
	 * @param higherIsGood  true when a value at or above the target meets it, false when a value at
	 *                      or below the target meets it
	 * @param modifier      writes the values as text
	 * @param flags         records the arrow image used
	 * @return the cell
	 */
	public static Map<String, String> addValues(String name, String unit, double previous, double current, Number target,
			boolean higherIsGood, IValueModifier modifier, AttachmentFlags flags) {
		Map<String, String> cell = new HashMap<String, String>();
		cell.put("name", name);
		cell.put("unit", unit == null ? "" : unit);
		cell.put("value", modifier.modify(current));

		boolean hasPrevious = previous >= 0;
		cell.put("previous", hasPrevious ? modifier.modify(previous) : NOT_AVAILABLE);
		cell.put("change", hasPrevious ? change(previous, current) : "");
		cell.put("arrow", arrow(hasPrevious, previous, current, flags));

		if (target == null) {
			cell.put("target", NOT_AVAILABLE);
			cell.put("status", "none");
			cell.put("colour", COLOUR_NONE);
		} else {
			double targetValue = target.doubleValue();
			boolean good = higherIsGood ? current >= targetValue : current <= targetValue;
			cell.put("target", modifier.modify(targetValue));
			cell.put("status", good ? "good" : "bad");
			cell.put("colour", good ? COLOUR_GOOD : COLOUR_BAD);
		}
		return cell;
	}

	/**
	 * Builds the cell of a custom metric from its mean over the period.
	 *
	 * @param name         the metric name
	 * @param id           the metric id of this period
	 * @param previousId   the metric id of the previous period; its value is compared only when the
	 *                     ids match
	 * @param current      this period's aggregate
	 * @param previous     the previous period's aggregate, may be null
	 * @param target       the target value
	 * @param higherIsGood true when a mean at or above the target meets it
	 * @param flags        records the arrow image used
	 * @return the cell, or null when there is no aggregate for this period
	 */
	public static Map<String, String> processCustomItem(String name, String id, String previousId, AggregatePackage current,
			AggregatePackage previous, double target, boolean higherIsGood, AttachmentFlags flags) {
		if (current == null) {
			return null;
		}
		double previousValue = -1;
		if (previous != null && id != null && id.equals(previousId)) {
			previousValue = previous.getMean();
		}
		return addValues(name == null ? id : name, "", previousValue, current.getMean(), target, higherIsGood,
				new DecimalRoundingModifier(), flags);
	}

	/**
	 * The change as a signed percentage of the previous value, e.g. 50 to 75 gives "+50.00%"; a
	 * previous value of 0 gives "" as no percentage can be given.
	 */
	private static String change(double previous, double current) {
		if (previous == 0) {
			return "";
		}
		double percent = (current - previous) / previous * 100.0;
		return (percent > 0 ? "+" : "") + Formatter.formatAsPercentage(percent, true);
	}

	private static String arrow(boolean hasPrevious, double previous, double current, AttachmentFlags flags) {
		if (hasPrevious && current > previous) {
			if (flags != null) {
				flags.setUpUsed(true);
			}
			return "arrow-up";
		}
		if (hasPrevious && current < previous) {
			if (flags != null) {
				flags.setDownUsed(true);
			}
			return "arrow-down";
		}
		if (flags != null) {
			flags.setNeutralUsed(true);
		}
		return "arrow-neutral";
	}
}
