package com.galrebex.util;

/**
 * 耗时任务：由 GalrebexActivity 的后台线程调用。
 */
public interface ILongTimeTaskCallable {
	void execute();
}
