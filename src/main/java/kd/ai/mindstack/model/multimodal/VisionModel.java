/*
 * Image model contract in which single-image generation is required. Multi-image generation and
 * editing are optional and default to an IllegalArgumentException.
 */
package kd.ai.mindstack.model.multimodal;

import java.util.List;

import kd.ai.mindstack.data.media.Image;
import kd.ai.mindstack.model.Model;
import kd.ai.mindstack.model.chat.response.ChatResponse;

/**
 * 视觉模型接口。
 */
public interface VisionModel extends Model {
	/**
	 * 创建图片。
	 * 
	 * @param prompt 提示词。
	 * @return 图片。
	 */
	ChatResponse<Image> generate(String prompt);

	/**
	 * 创建N张图片。
	 * 
	 * @param prompt 提示词。
	 * @param n      图片数量。
	 * @return 图片列表。
	 */
	default ChatResponse<List<Image>> generate(String prompt, int n) {
		// Implementations that can return several images must override this; the default rejects
		// every call, whatever n is.
		throw new IllegalArgumentException("Operation is not supported");
	}

	/**
	 * 编辑图片。
	 * 
	 * @param image  图片。
	 * @param prompt 提示词。
	 * @return 图片。
	 */
	default ChatResponse<Image> edit(Image image, String prompt) {
		// Both edit overloads reject by default, so check the implementation before relying on
		// edits.
		throw new IllegalArgumentException("Operation is not supported");
	}

	/**
	 * 编辑图片。
	 * 
	 * @param image  图片。
	 * @param mask   蒙版。
	 * @param prompt 提示词。
	 * @return 图片。
	 */
	default ChatResponse<Image> edit(Image image, Image mask, String prompt) {
		throw new IllegalArgumentException("Operation is not supported");
	}

}
