/*
 * Decides from a book's charge and pay types and the app's current member type whether the user
 * may read the whole book.
 */
package com.bravano.vvportal.helper.course;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.BookData;

/**
 * 书籍的阅读权限
 */
public class AccessUtils {

    /** 可以读全书：只能试读的书（chargeType 2）不能；免费书（payType 3）能；会员书（payType 2）会员能 */
    public static boolean hasFullAccess(BookData book) {
        if (book.chargeType == 2)
            return false;
        // A missing userConfig counts as not a member, so payType 2 books are then denied.
        return book.payType == 3 || (book.payType == 2 && MyApplication.instance.userConfig != null
                && MyApplication.instance.userConfig.memberType == 2);
    }
}
