package com.altatro.recite.support;

import android.os.AsyncTask;

import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.PreferenceStore;

public final class GoldManager {

    /**
     * 当前会话累计获得的金币
     */
    private static int totalGold = 0;
    /**
     * 默认金币数
     */
    private static int DEFAULT_GOLD = 5;

    private static int TASK_SIGN_IN = 3;
    private static int TASK_SHARE = 4;
    private static int TASK_REVIEW = 5;
    private static int TASK_QUIZ = 6;
    private static int TASK_LOGIN = 7;

    private static int TASK_BONUS = 100;
    private static int TASK_PURCHASE = 101;

    private static int NO_TASK;
    private static int NO_GOLD = -1;

    private static int MIN_UPLOAD = 10;
    private static int UPLOAD_BATCH = 20;

    private static int pendingGold = 0;
    private static int RETRY_LIMIT = 2;

    private static final class GoldUploadTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final Integer... params) {

            return uploadGold(params);
        }

        protected static Boolean uploadGold(final Integer... params) {
            boolean result = true;
            if (!ReciteApi.addUserCoin(params[0], params[1])) {
                result = false;
                pendingGold = params[0];
            } else {
                // params[0] already held the pending gold that addGold added
                pendingGold = 0;
            }

            // 上传失败的金币立即作为奖励类型重新上传一次; if that fails too, the gold stays pending and
            // addGold adds it to the next upload
            if (pendingGold != 0 && ReciteApi.addUserCoin(pendingGold, GoldManager.TASK_BONUS)) {
                pendingGold = 0;
            }

            return result;
        }


    }

    /**
     * Add gold to the account.
     *
     * @param task type of task.
     */
    public static boolean addGold(int gold, final int task) {

        boolean result = false;

        totalGold += gold;

        gold += pendingGold;

        String.format("Gold add %d, pending Gold: %d, Total Gold: %d", gold, pendingGold, pendingGold + gold);

        if (AuthStore.isLoggedIn()) {

            new GoldUploadTask().execute(gold, task);

            result = true;

        }

        return result;
    }

    /**
     * 重置当前会话累计金币
     */
    public static void resetGold() {
        totalGold = 0;
    }

    /**
     * Retrieve gold gained in the current session.
     */
    public static int getTotalGold() {
        return totalGold;
    }
}
