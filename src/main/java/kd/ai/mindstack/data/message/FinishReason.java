package kd.ai.mindstack.data.message;

/// 会话停止的原因
public enum FinishReason {
    /// 正常生成
    STOP,
    /// Token 限制
    LENGTH,
    /// 工具调用
    TOOL_CALLS,
    /// 内容过滤
    CONTENT_FILTER,
    /// 其他
    OTHER
}
