package kd.ai.mindstack.model.code;

import kd.ai.mindstack.model.Model;

/**
 * 代码模型接口。
 */
public interface CodeModel extends Model {
}
