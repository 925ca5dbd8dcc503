package com.altatro.recite.activity.user;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.app.async.task.PreExecuteTaskCallback;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.view.ToastHelper;

/**
 * Callback for the nickname update. It shows a loading dialog, calls the server off the UI thread,
 * then reports the outcome on the UI thread.
 */
final class UserProfileActivity$2 implements PreExecuteTaskCallback
{

    @Override
    public final void onPreExecute()
    {
        outer.runOnUiThread(new Runnable() {

            @Override
            public final void run()
            {
                outer.showProgressDialog(outer, outer.getString(R.string.user_update_name_loading), null);
            }
        });
    }

    @Override
    public final Object doInBackground()
    {
        return ReciteApi.updateNickname(nickname);
    }

    @Override
    public final void onResult(final Object res)
    {
        try
        {
            outer.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    outer.dismissProgressDialog();
                    // Only a result of 1 counts as success. Only then is the nickname stored
                    // locally and the profile rebuilt so the header shows it.
                    if(((Integer)res).intValue() == 1)
                    {
                        ToastHelper.showOkToast(outer.getApplicationContext(), outer.getString(R.string.user_update_name_success));
                        JniApi.setAppSetting("tool_auth_profile_nickname", nickname);
                        outer.initViews();
                    } else
                    {
                        ToastHelper.showErrorToast(outer.getApplicationContext(), outer.getString(R.string.user_update_name_fail));
                    }
                }


            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    UserProfileActivity$2(UserProfileActivity activity, String s)
    {
        outer = activity;
        nickname = s;
    }

    final UserProfileActivity outer;
    final String nickname;
}
