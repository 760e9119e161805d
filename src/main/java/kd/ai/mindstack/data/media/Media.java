package kd.ai.mindstack.data.media;

/// 用于存放多模态数据的类
public interface Media {

    ///  获取媒体类型
    MediaType getType();
}
