/*
 * Holds one observation's state in two maps. metricTags carries the metric name, tracing ids, span
 * name, times, duration and user tags; attributes carries free-form values kept apart from the
 * metric tags. The typed getters and setters read and write fixed keys in metricTags, so a user
 * tag with the same key, such as name or startTime, replaces that value. Only same-package code
 * sets the times, and duration is recomputed whenever either time is set.
 */
package kd.ai.mindstack.observation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ObservationContext {

    /**
     * Seeded with the name entry. As a HashMap it keeps no order and accepts null values.
     */
    private final Map<String, Object> metricTags = new HashMap<>();

    private final Map<String, Object> attributes = new HashMap<>();

	/**
	 * 设置度量名称。
	 * 
	 * @param name 度量名称。
	 */
    public ObservationContext(final String name) {
        metricTags.put("name", name);
    }

	/**
	 * 设置标签。
	 * 
	 * @param key   键。
	 * @param value 值。
	 */
    public void setTag(final String key, final Object value) {
        metricTags.put(key, value);
    }

	/**
	 * 设置标签集合。
	 * 
	 * @param tags 标签集合。
	 */
    public void setTags(final Map<String, Object> tags) {
        // Incoming entries win over existing ones, including fixed keys such as name.
        metricTags.putAll(tags);
    }

	/**
	 * 获取标签。
	 * 
	 * @param key 键。
	 * @return 值。
	 */
    @SuppressWarnings("unchecked")
    public <T> T getTag(final String key) {
        // Unchecked cast: a value of another type fails with ClassCastException where the caller
        // assigns it, and a missing key gives null.
        return (T) metricTags.get(key);
    }

	/**
	 * 设置属性。
	 * 
	 * @param attributeKey   属性名。
	 * @param attributeValue 属性值。
	 */
    public void setAttribute(final String attributeKey, final Object attributeValue) {
        attributes.put(attributeKey, attributeValue);
    }

	/**
	 * 获取属性。
	 * 
	 * @param attributeKey 属性名。
	 * @return 属性值。
	 */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(final String attributeKey) {
        return (T) attributes.get(attributeKey);
    }

	/**
	 * 获取度量名称。
	 * 
	 * @return 度量名称。
	 */
    public String getName() {
        return (String) metricTags.get("name");
    }

	/**
	 * 获取追踪ID。
	 * 
	 * @return 追踪ID。
	 */
    public Long getTraceId() {
        // Throws ClassCastException if a tag under traceId was set with a non-Long value, for
        // example an Integer.
        return (Long) metricTags.get("traceId");
    }

	/**
	 * 设置追踪ID。
	 * 
	 * @param traceId 追踪ID。
	 */
    public void setTraceId(final Long traceId) {
        metricTags.put("traceId", traceId);
    }

	/**
	 * 获取跨度ID。
	 * 
	 * @return 跨度ID。
	 */
    public Long getSpanId() {
        return (Long) metricTags.get("spanId");
    }

	/**
	 * 设置跨度ID。
	 * 
	 * @param spanId 跨度ID。
	 */
    public void setSpanId(final Long spanId) {
        metricTags.put("spanId", spanId);
    }

	/**
	 * 获取跨度名称。
	 * 
	 * @return 跨度名称。
	 */
    public String getSpanName() {
        return (String) metricTags.get("spanName");
    }

	/**
	 * 设置跨度名称。
	 * 
	 * @param spanName 跨度名称。
	 */
    public void setSpanName(final String spanName) {
        metricTags.put("spanName", spanName);
    }

	/**
	 * 获取父跨度ID。
	 * 
	 * @return 父跨度ID。
	 */
    public Long getParentId() {
        return (Long) metricTags.get("parentId");
    }

	/**
	 * 设置父跨度ID。
	 * 
	 * @param parentId 父跨度ID。
	 */
    public void setParentId(final Long parentId) {
        metricTags.put("parentId", parentId);
    }

	/**
	 * 获取开始时间。
	 * 
	 * @return 开始时间。
	 */
    public Long getStartTime() {
        return (Long) metricTags.get("startTime");
    }

	/**
	 * 设置开始时间。
	 * 
	 * @param startTime 开始时间。
	 */
    void setStartTime(final long startTime) {
        metricTags.put("startTime", startTime);
        // Duration is filled in by whichever of the two times is set second; for example, start
        // 1000 then end 1250 gives 250.
        final Long endTime = getEndTime();
        if (endTime != null) {
            metricTags.put("duration", endTime - startTime);
        }
    }

	/**
	 * 获取结束时间。
	 * 
	 * @return 结束时间。
	 */
    public Long getEndTime() {
        return (Long) metricTags.get("endTime");
    }

	/**
	 * 设置结束时间。
	 * 
	 * @param endTime 结束时间。
	 */
	void setEndTime(final long endTime) {
        metricTags.put("endTime", endTime);
        final Long startTime = getStartTime();
        if (startTime != null) {
            metricTags.put("duration", endTime - startTime);
        }
    }

	/**
	 * 获取耗时。
	 * 
	 * @return 耗时。
	 */
	public long getDuration() {
		// Precondition: both times are set. Until then the entry is missing and unboxing it throws
		// NullPointerException.
		return (Long) metricTags.get("duration");
	}

	/**
	 * 获取度量标签集合。
	 * 
	 * @return 度量标签集合。
	 */
    public Map<String, Object> getMetricTags() {
        // A read-only view, so later changes to the context show through it.
        return Collections.unmodifiableMap(metricTags);
    }

	/**
	 * 获取属性集合。
	 * 
	 * @return 属性集合。
	 */
    public Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

	@Override
	public String toString() {
		return metricTags.toString();
	}
}
