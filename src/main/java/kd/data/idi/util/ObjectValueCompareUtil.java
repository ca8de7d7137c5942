/*
 * Compares two field values under an IDICompareType and answers true or false. Numbers, and
 * numeric strings against numbers, are compared as BigDecimal; dates are compared by time,
 * DynamicObjects by primary key, and strings and localized values by text. valueCompare picks a
 * branch from the runtime classes, and for ordered types it turns the compareTo sign into the
 * answer through compareResult. The text and key branches support only equals and not-equals. Null
 * inputs, unmatched type pairs and conversion failures all yield false.
 */
package kd.data.idi.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * <b>描述</b>：值比较
 **/
public class ObjectValueCompareUtil {
    public static boolean valueCompare(Object source, Object target, IDICompareType idiCompareType) {
        try {
            // Null on either side gives false, even for NOT_EQUALS.
            if (source == null || target == null) {
                return false;
            }
            // This is true when target's class is source's class or a subclass of it, e.g. two
            // Integers. Integer against Long fails here and falls through to the Number pair
            // branch below.
            if (source.getClass().isAssignableFrom(target.getClass())) {
                if (source instanceof Number) {
                    // Going through the string form makes values compare by amount, not scale:
                    // 2.50 against 2.5 gives compareTo 0, so BOOLEAN_EQUALS is true.
                    BigDecimal sourceDecimal = new BigDecimal(String.valueOf(source));
                    BigDecimal targetDecimal = new BigDecimal(String.valueOf(target));
                    return compareResult(sourceDecimal.compareTo(targetDecimal), idiCompareType);
                }
                if (source instanceof Date) {
                    Date sourceDate = (Date) source;
                    Date targetDate = (Date) target;
                    return compareResult(sourceDate.compareTo(targetDate), idiCompareType);
                }
                // Only the string forms of the primary keys are compared, so LARGE, LESS and the
                // other orderings return false for entities.
                if (source instanceof DynamicObject) {
                    String sourceVal = String.valueOf(((DynamicObject) source).getPkValue());
                    String targetVal = String.valueOf(((DynamicObject) target).getPkValue());
                    switch (idiCompareType) {
                        case BOOLEAN_EQUALS: {
                            return sourceVal.equals(targetVal);
                        }
                        case NOT_EQUALS: {
                            return !sourceVal.equals(targetVal);
                        }
                        default: {
                            return false;
                        }
                    }
                }
                if (source instanceof String) {
                    String sourceStr = String.valueOf(source);
                    String targetStr = String.valueOf(target);
                    switch (idiCompareType) {
                        case BOOLEAN_EQUALS: {
                            return sourceStr.equals(targetStr);
                        }
                        case NOT_EQUALS: {
                            return !sourceStr.equals(targetStr);
                        }
                        default: {
                            return false;
                        }
                    }
                }
                // Same-class values of any other type, such as Boolean, never match.
                return false;
            } else if (source instanceof Number && target instanceof Number) {
                // Mixed numeric types are compared by value: Integer 3 against Double 3.0 becomes
                // BigDecimal 3 and 3.0, whose compareTo is 0.
                BigDecimal sourceDecimal = new BigDecimal(String.valueOf(source));
                BigDecimal targetDecimal = new BigDecimal(String.valueOf(target));
                return compareResult(sourceDecimal.compareTo(targetDecimal), idiCompareType);
            } else if (source instanceof Number && target instanceof String || source instanceof String && target instanceof Number) {
                // "10" against 9 gives compareTo 1, so LARGE is true. A string that is not a
                // decimal number makes the BigDecimal constructor throw NumberFormatException,
                // which the catch turns into false.
                BigDecimal sourceDecimal = new BigDecimal(String.valueOf(source));
                BigDecimal targetDecimal = new BigDecimal(String.valueOf(target));
                return compareResult(sourceDecimal.compareTo(targetDecimal), idiCompareType);
            } else if (source instanceof OrmLocaleValue && target instanceof String) {
                // Only the locale value of the OrmLocaleValue is matched against the string, and
                // only for equals and not-equals.
                switch (idiCompareType) {
                    case BOOLEAN_EQUALS: {
                        return ((OrmLocaleValue) source).getLocaleValue().equals(String.valueOf(target));
                    }
                    case NOT_EQUALS: {
                        return !((OrmLocaleValue) source).getLocaleValue().equals(String.valueOf(target));
                    }
                    default: {
                        return false;
                    }
                }
            } else if (source instanceof String && target instanceof OrmLocaleValue) {
                // Mirrors the case above with the operands swapped.
                switch (idiCompareType) {
                    case BOOLEAN_EQUALS: {
                        return String.valueOf(source).equals(((OrmLocaleValue) target).getLocaleValue());
                    }
                    case NOT_EQUALS: {
                        return !String.valueOf(source).equals(((OrmLocaleValue) target).getLocaleValue());
                    }
                    default: {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception convertDataTypeEx) {
            // Both operands are non-null here, because the null check returns before anything can
            // throw.
            SchemaExecutorLogger.error(String.format("try to convert dataType error, source : %s, target : %s", source.getClass(), target.getClass()));
            return false;
        }
    }

    /**
     * Maps the sign of a compareTo result onto the compare type. For example, -1 is true for
     * LESS_EQUALS and false for LARGE; any other compare type gives false.
     */
    private static boolean compareResult(int compareTo, IDICompareType idiCompareType) {
        switch (idiCompareType) {
            case BOOLEAN_EQUALS: {
                return compareTo == 0;
            }
            case NOT_EQUALS: {
                return compareTo != 0;
            }
            case LARGE: {
                return compareTo > 0;
            }
            case LESS: {
                return compareTo < 0;
            }
            case LARGE_EQUALS: {
                return compareTo >= 0;
            }
            case LESS_EQUALS: {
                return compareTo <= 0;
            }
            default: {
                return false;
            }
        }
    }
}
