package ui.common;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * 显示表格的数据接口
 */
public interface IChart {
	/**
	 * Fixed keys "name" and "desc"; changing them changes every lookup that goes through these
	 * constants.
	 */
	public static final String NAME = "name";
	public static final String DESC = "desc";
	
	/**
	 * 接口名称
	 */
	public String getName();
	/**
	 * 接口描述
	 */
	public String getDesc();
	/**
	 * 获取接口Intent
	 */
	public Intent execute(Context context);

	/**
	 * 获取接口Intent
	 * @param startDate 开始日期
	 * @param endDate 结束日期
	 */
	public Intent execute(Context context, Date startDate, Date endDate);
}
