/* Stand-in for SweetAlert's OptAnimationLoader (no jar to be had): loads an animation resource. */
package cn.pedant.SweetAlert;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class OptAnimationLoader {
	public static Animation loadAnimation(Context context, int id) {
		return AnimationUtils.loadAnimation(context, id);
	}
}
