package kd.ai.mindstack.model.multimodal;

import kd.ai.mindstack.model.Model;

/**
 * 视频模型接口。
 */
public interface VideoModel extends Model {
}
