package com.zentetec.termmgr;

import com.zentetec.termmgr.vo.TermType;

/**
 * 可以查找终端信息
 * 
 */
public interface TermQuery {
	/**
	 * 获取已经支持的终端类型
	 * @return TermType[] 支持的终端类型
	 */
    TermType[] supportTermTypes();
}
