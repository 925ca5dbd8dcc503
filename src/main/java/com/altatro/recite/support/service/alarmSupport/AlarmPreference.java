/*
 * Ringtone picker preference that keeps the chosen alarm sound in mRingtone and shows its title as
 * the summary. A pick from the picker is stored through setRingtone. When the stored URI is the
 * default placeholder, restore hands the picker the actual default alarm URI. A null URI shows the
 * silent summary.
 */
package com.altatro.recite.support.service.alarmSupport;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

import com.altatro.recite.R;

public class AlarmPreference extends RingtonePreference {
    private Uri mRingtone;

    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        setRingtone(ringtoneUri);
    }

    @Override
    protected Uri onRestoreRingtone() {
        if (RingtoneManager.isDefault(mRingtone)) {
            return RingtoneManager.getActualDefaultRingtoneUri(getContext(),
                    RingtoneManager.TYPE_ALARM);
        }
        return mRingtone;
    }

    public final void setRingtone(Uri ringtone) {
        mRingtone = ringtone;
        if (ringtone != null) {
            Ringtone r = RingtoneManager.getRingtone(getContext(), ringtone);
            // A URI that resolves to no Ringtone leaves the previous summary in place.
            if (r != null) {
                setSummary(r.getTitle(getContext()));
            }
        } else {
            setSummary(R.string.silent_alarm_summary);
        }
    }

    public final Uri getRingtone() {
        return mRingtone;
    }
}
