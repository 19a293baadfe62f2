/*
 * Manages one current clip and at most one prefetched pending clip on Mobile Media API players,
 * plus timed vibrations. play and stop handle one-shot clips and only act when nothing else is
 * current. startPlayback replaces any current clip and switches to looping mode. As the player
 * listener, it restarts looping music at the end of the media, or keeps a finished one-shot
 * prefetched as pending for a quick replay.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
	
	/**
	 * current holds the clip whose player was started; pending holds a clip that is prefetched but
	 * not started.
	 */
	private MediaClip current;
	private MediaClip pending;
	/**
	 * True while current was started by startPlayback; in that state play, stop and getCurrent
	 * leave current alone.
	 */
	private boolean looping;
	private int vibrateTimeLeft;
	
	public final void prefetch(final MediaClip mediaClip) {
		if (this.current == null && mediaClip != null) {
			// Only acts when nothing is current. A different pending clip is closed first, so at
			// most one player sits prefetched, and a failed prefetch closes and drops the clip's
			// player.
			if (this.pending != null && this.pending != mediaClip) {
				this.pending.player.close();
				this.pending.player = null;
				this.pending = null;
			}
			if (mediaClip.player == null) {
				mediaClip.load(mediaClip.looping);
			}
			if (mediaClip.player != null) {
				try {
					mediaClip.player.prefetch();
					this.pending = mediaClip;
					return;
				} catch (final Exception ex) {
					if (mediaClip.player != null) {
						mediaClip.player.close();
					}
					mediaClip.player = null;
					return;
				}
			}
		}
	}
	
	private boolean vibrate(final int duration) {
		// Each vibration call is capped at 500 ms. If the device refuses, looping music is
		// restarted at once; otherwise the full duration is counted down in update.
		final boolean vibrate = Display.getDisplay(RICApp.instance).vibrate(RICApp.min(duration, 500));
		if (!vibrate) {
			if (this.looping && this.current != null) {
				this.startPlayback(this.current);
			}
		} else {
			this.vibrateTimeLeft = duration;
		}
		return vibrate;
	}
	
	public final MediaClip getCurrent() {
		// Hides looping music, so callers only see one-shot clips.
		if (this.looping) {
			return null;
		}
		return this.current;
	}
	
	public final void play(final MediaClip mediaClip) {
		// Ignored while any clip, music included, is current.
		if (this.current == null && mediaClip != null) {
			this.current = mediaClip;
			if (this.pending != null) {
				if (this.pending != mediaClip && this.pending.player != null) {
					this.pending.player.close();
					this.pending.player = null;
				}
				this.pending = null;
			}
			if (this.current.player == null) {
				this.current.load(this.current.looping);
			}
			if (this.current.player != null) {
				try {
					this.current.player.addPlayerListener(this);
					this.current.player.start();
					return;
				} catch (final Exception ex) {
					if (this.current.player != null) {
						this.current.player.close();
						this.current.player = null;
					}
					this.current = null;
					return;
				}
			}
			this.current = null;
		}
	}
	
	public final void stop() {
		if (this.current != null && !this.looping) {
			try {
				this.current.player.stop();
				// A player left PREFETCHED after stopping becomes pending, so it can start again
				// without reloading.
				if (this.current.player.getState() == Player.PREFETCHED) {
					this.pending = this.current;
				}
			} catch (final Exception ex) {
			}
			this.current = null;
		}
	}
	
	public final boolean startPlayback(final MediaClip mediaClip) {
		boolean started = false;
		if (mediaClip == null) {
			return false;
		}
		
		// A different current clip is closed and dropped before the new one starts.
		if (this.current != null && mediaClip != this.current) {
			try {
				this.current.player.close();
				this.current.player = null;
				if (this.current.player.getState() == Player.PREFETCHED) {
					this.pending = this.current;
				}
			} catch (final Exception ex) {
			}
			this.current = null;
		}
		this.current = mediaClip;
		if (this.pending != null) {
			if (mediaClip != this.pending) {
				this.pending.player.close();
				this.pending.player = null;
			}
			this.pending = null;
		}
		Thread.yield();
		if (this.current.player == null) {
			this.current.load(this.current.looping);
		}
		if (this.current.player != null) {
			try {
				this.current.player.addPlayerListener(this);
				this.current.player.start();
				this.looping = true;
				started = true;
			} catch (final Exception ex2) {
				if (this.current.player != null) {
					this.current.player.close();
					this.current.player = null;
				}
				this.current = null;
				this.looping = false;
				started = false;
			}
		} else {
			this.current = null;
			started = false;
		}
		return started;
	}
	
	public final void release() {
		// Each teardown call has its own try, so a failure in one still lets the next run. looping
		// is cleared even when nothing was current.
		if (this.current != null && this.looping) {
			try {
				this.current.player.stop();
			} catch (final Throwable t) {
			}
			try {
				this.current.player.deallocate();
			} catch (final Throwable t2) {
			}
			try {
				this.current.player.close();
			} catch (final Throwable t3) {
			}
			this.current.player = null;
			this.current = null;
		}
		this.looping = false;
	}
	
	public final void update(final int elapsed) {
		if (this.vibrateTimeLeft > 0) {
			this.vibrateTimeLeft -= elapsed;
			// Once the vibration time is used up, the vibration is stopped and looping music is
			// started again.
			if (this.vibrateTimeLeft <= 0) {
				this.vibrate(0);
				if (this.looping && this.current != null) {
					this.startPlayback(this.current);
				}
			}
		}
	}
	
	public final void playerUpdate(final Player player, final String event, final Object eventData) {
		// End-of-media events are ignored while a vibration is being timed.
		if (event == PlayerListener.END_OF_MEDIA && this.vibrateTimeLeft == 0) {
			if (this.current != null && this.current.player == player) {
				if (this.looping) {
					// If the app's dirty flag is set when the loop ends, the flag is cleared and
					// the music is released and restarted through startMusic instead of replaying
					// the same player.
					if (RICApp.getInstance().dirty) {
						RICApp.getInstance().dirty = false;
						this.release();
						RICApp.getInstance().startMusic();
						return;
					}
					try {
						player.start();
						return;
					} catch (final Exception ex) {
						this.current = null;
						this.looping = false;
						return;
					}
				}
				// A finished one-shot is stopped and prefetched again, then kept as pending.
				try {
					player.stop();
					player.prefetch();
					this.pending = this.current;
				} catch (final Exception ex2) {
				}
				this.current = null;
				return;
			}
			// End of media from a player that is no longer current stops and deallocates that
			// player, unless it is already closed.
			if (player.getState() != Player.CLOSED) {
				try {
					player.stop();
				} catch (final Exception ex3) {
				}
				player.deallocate();
				return;
			}
		}
	}
}
