/*
 * Timer task that posts a simulated progress percentage to the activity's handler r as message 0.
 * Progress first follows a parabola paced by durationFactor, then climbs in fixed steps after
 * accelerate() until 100, when it posts message 1 and cancels itself.
 */
package com.solbevan;

import java.util.TimerTask;

class DataNativeActivity$MyTask extends TimerTask
{
	final DataNativeActivity activity;
	int ticks;
	boolean finishing;
	int durationFactor;
	int progress;
	int step;

	DataNativeActivity$MyTask(DataNativeActivity activity) {
		this.activity = activity;
		ticks = 0;
		finishing = false;
		durationFactor = 3;
		progress = 0;
		step = 0;
	}
	void accelerate()
	{
		finishing = true;
		if (progress < 98) {
			// The step is one fifth of what remains, at least 1. From 75 the step is 5, so
			// progress reaches 100 after five ticks.
			step = (100-progress) / 5;
			if (step == 0)
				step = 1;
		}
	}

	void restart(int duration)
	{
		ticks = 0;
		durationFactor = duration;
		finishing = false;
		progress = 0;
	}

	@Override
	public void run()
	{
		if (!finishing) {
			ticks++;
			if (ticks == 600) {
				accelerate();
			} else if (progress < 98) {
				// With durationFactor 3 the curve is skipped from tick 59 on, and progress waits
				// for tick 600 or accelerate().
				if (ticks >= durationFactor*20-1)
					return;

				// Parabolic curve that reaches 100 at ticks == durationFactor * 20
				progress = (int)((1f/(durationFactor*2*durationFactor*2))*(-ticks*ticks) + (10f/durationFactor)*ticks);

				activity.r.obtainMessage(0, progress).sendToTarget();
			}
		} else {
			progress += step;
			if (progress >= 98) {
				progress = 100;
				activity.r.obtainMessage(1).sendToTarget();
				cancel();
			}
			activity.r.obtainMessage(0, progress).sendToTarget();
		}
	}
}
