/*
 * Immutable pair of a key and a value; fastjson serializes it through its getters.
 */
package kd.ai.mindstack.utils;

public class Tuple<K, V> {

    private final K key;
    private final V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
