package kd.data.idi.dataconverter;

/**
 * Turns a value into the form a caller shows or acts on, with the help of a model that describes
 * it (for the inspection converters: a SchemaResult into a map, with its Schema).
 *
 * @param <V> the value converted
 * @param <R> the result
 * @param <M> the model the value was produced from
 */
public interface IIDIDataConverter<V, R, M> {

    R convertObject(V value, M model);
}
