/*
 * Holds one event passed to listeners. It pairs a data object with an optional source and takes an
 * id from the default configuration's generator when created. It also carries a cancel flag that
 * the emitter checks to stop delivery to later listeners.
 */
package kd.ai.mindstack.event;

import kd.ai.mindstack.config.DefaultConfiguration;

public final class Event {

    /**
     * 快速创建一个事件对象。
     *
     * @param data 事件绑定的数据对象
     */
    public static Event of(Object data) {
        // The source is left null here, so getSource returns null for events built this way.
        return new Event(data, null);
    }

    /**
     * 快速创建一个事件对象
     *
     * @param data   事件绑定的数据对象
     * @param source 事件的发送端，触发地
     */
    public static Event of(Object data, Object source) {
        return new Event(data, source);
    }

    /**
     * 事件对象的唯一标识
     */
    private final long id = DefaultConfiguration.get().genLongId();
    /**
     * 事件发送者
     */
    private final Object source;
    /**
     * 事件数据
     */
    private final Object data;
    /**
     * 事件传递过程中是否被取消
     */
    private boolean canceled;

    private Event(Object data, Object source) {
        this.data = data;
        this.source = source;
    }

    /**
     * 获取当前事件的唯一标识
     */
    public long getId() {
        return id;
    }

    /**
     * 获取事件的发送者
     */
    @SuppressWarnings("unchecked")
    public <SOURCE> SOURCE getSource() {
        // The cast is unchecked, so a wrong type argument only fails with ClassCastException where
        // the caller assigns the result.
        return (SOURCE) source;
    }

    /**
     * 获取事件发送的数据对象
     */
    @SuppressWarnings("unchecked")
    public <DATA> DATA getData() {
        return (DATA) data;
    }

    /**
     * 事件监听过程中，是否该事件在监听过程中被取消
     */
    public boolean isCancelled() {
        return canceled;
    }

    /**
     * 设置事件在监听过程中取消
     */
    public void cancel() {
        // Nothing here resets the flag, so every later emit of this same object returns false at
        // once.
        this.canceled = true;
    }

    @Override
    public String toString() {
        // Prints only the data, so two events with equal data print the same.
        return String.valueOf(data);
    }
}
