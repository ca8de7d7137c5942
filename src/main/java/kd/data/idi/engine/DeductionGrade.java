package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.SchemaContext;

/**
 * The deduction of one decision: the percents deducted while it is checked are added up;
 * {@link #getValue()} is the percent of the decision's mark taken off (SchemaExecutor counts more than 100
 * as the whole mark).
 */
public class DeductionGrade {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	private final SchemaContext context;

	private BigDecimal value = BigDecimal.ZERO;

	public DeductionGrade(SchemaContext context) {
		this.context = context;
	}

	/**
	 * 扣减百分比
	 */
	public void deduct(int percent) {
		deduct(BigDecimal.valueOf(percent));
	}

	/**
	 * 扣减百分比
	 */
	public void deduct(BigDecimal percent) {
		if (percent != null) {
			value = value.add(percent);
			SchemaExecutorLogger.info("deduct %s, deducted %s on bill %s", percent, value,
					context == null ? null : context.getBillId());
		}
	}

	/**
	 * Deducts the percent of the first config of the item; nothing when no config has it.
	 */
	public void deduct(List<DeductionGradeConfig> configs, DeductionGradeConfig.DeductionGradeItem item) {
		DeductionGradeConfig config = find(configs, item);
		if (config != null) {
			deduct(config.getPercent());
		}
	}

	/**
	 * Deducts share percent of the item's percent (the share of the rows concerned, e.g. 25 for one row of
	 * four): percent × share / 100.
	 */
	public void deduct(List<DeductionGradeConfig> configs, DeductionGradeConfig.DeductionGradeItem item,
			BigDecimal share) {
		DeductionGradeConfig config = find(configs, item);
		if (config != null && share != null) {
			deduct(part(config.getPercent(), share));
		}
	}

	/**
	 * Deducts share percent of a rule's percent (rulePercent × share / 100) and returns that deduction.
	 */
	public BigDecimal deductPercent(int rulePercent, BigDecimal share) {
		BigDecimal part = part(rulePercent, share);
		deduct(part);
		return part;
	}

	private static BigDecimal part(int percent, BigDecimal share) {
		return BigDecimal.valueOf(percent).multiply(share).divide(HUNDRED, 6, RoundingMode.HALF_UP);
	}

	private static DeductionGradeConfig find(List<DeductionGradeConfig> configs,
			DeductionGradeConfig.DeductionGradeItem item) {
		if (configs != null) {
			for (DeductionGradeConfig config : configs) {
				if (config != null && config.getItem() == item) {
					return config;
				}
			}
		}
		return null;
	}

	/**
	 * 累计扣减的百分比
	 */
	public BigDecimal getValue() {
		return value;
	}
}
