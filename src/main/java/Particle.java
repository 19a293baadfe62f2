/*
 * A single point particle driven by its emitter. It waits out an optional delay, then moves by its
 * velocity and gravity on each update until its life runs out. At that point it clears bit 0x2000
 * to mark its pool slot as free.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle extends Sprite {
	
	int velocityX;
	int velocityY;
	int gravity;
	int delay;
	int life;
	
	public Particle(final ParticleEmitter particleEmitter, final WidgetGroup layer) {
		this.layer = layer;
	}
	
	public final void update(int elapsed) {
		if (this.delay > 0) {
			this.delay -= elapsed;
		}
		if (this.delay < 0) {
			// only the time past the end of the delay counts
			if ((elapsed += this.delay) < 0) {
				elapsed = 0;
			}
			this.delay = 0;
		}
		if (this.delay == 0) {
			this.life -= elapsed;
			if (this.life <= 0) {
				this.life = 0;
				this.flags &= 0xFFFFDFFF;
				return;
			}
			// Velocity and gravity are per second and elapsed is in milliseconds, so each is
			// scaled by elapsed / 1000.
			final int newX = this.posX + this.velocityX * elapsed / 1000;
			final int newY = this.posY + this.velocityY * elapsed / 1000;
			this.setPosition(newX, newY, this.posZ);
			this.velocityY += this.gravity * elapsed / 1000;
		}
	}
	
	public final void paint(final Graphics graphics) {
		if (this.delay == 0) {
			graphics.setColor(this.state);
			graphics.drawRect(this.posX + this.layer.posX >> 12, this.posY + this.layer.posY >> 12, 1, 1);
		}
	}
}
