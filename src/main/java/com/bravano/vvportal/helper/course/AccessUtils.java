package com.bravano.vvportal.helper.course;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.BookData;

/**
 * 书籍的阅读权限
 */
public class AccessUtils {

    /** 可以读全书：免费书，或会员读收费书；只能试读的书（chargeType 2）不能 */
    public static boolean hasFullAccess(BookData book) {
        if (book.chargeType == 2)
            return false;
        return book.chargeType == 0 || (MyApplication.instance.userConfig != null && MyApplication.instance.userConfig.memberType == 2);
    }
}
