package com.bravano.vvportal.helper;

/**
 * 阅读界面的显示规则
 */
public class ScreenUtil {

    /**
     * 课程最后一课播完后做什么：1 打开购买页（只能试读的书），2 打开书籍详情（非免费的收费书），0 停在最后一课
     */
    public static int getFinishAction(int payType, int chargeType) {
        if (chargeType == 2)
            return 1;
        return chargeType == 1 && payType != 3 ? 2 : 0;
    }
}
