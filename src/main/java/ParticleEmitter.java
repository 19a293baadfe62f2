/*
 * Owns a fixed pool of 50 Particle objects. initialize fills the pool and must run before emit.
 * emit activates free particles inside the emitter's box with random direction, speed, life, delay
 * and colour. update and paint only touch particles whose bit 0x2000 is set, and the emitter
 * switches itself off once at least 2000 ms have passed and every particle has expired.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleEmitter extends Sprite {
	
	Particle particles[];
	int particleGravity;
	int minSpeed;
	int maxSpeed;
	int baseAngle;
	int angleSpread;
	int colorTarget;
	int colorStart;
	int minLife;
	int maxLife;
	int elapsedTime;
	
	public ParticleEmitter() {
		this.particleGravity = 0x3000;
		this.minSpeed = 1;
		this.maxSpeed = 8;
		this.baseAngle = 6434;
		this.angleSpread = 6434;
		this.colorTarget = 21845;
		this.colorStart = 65535;
		this.minLife = 1;
		this.maxLife = 5000;
		this.particles = new Particle[50];
	}
	
	public final void emit(final int count) {
		final Random random = RICApp.instance.random;
		int startR = this.colorStart >> 16 & 0xFF;
		int startG = this.colorStart >> 8 & 0xFF;
		int startB = this.colorStart >> 0 & 0xFF;
		int targetR = this.colorTarget >> 16 & 0xFF;
		int targetG = this.colorTarget >> 8 & 0xFF;
		int targetB = this.colorTarget >> 0 & 0xFF;
		int emitted = 0;
		final int left = this.posX - (this.sizeX >> 1);
		final int top = this.posY - (this.sizeY >> 1);
		if ((this.flags & 0x10000) != 0x0) {
			// use one combined level for all three channels
			targetR = (targetG = (targetB = (targetR | targetG | targetB)));
			startR = (startG = (startB = (startR | startG | startB)));
		}
		final int rangeR = startR - targetR;
		final int rangeG = startG - targetG;
		final int rangeB = startB - targetB;
		int i = 50;
		// Walks the slots down from 49 and reuses only inactive ones; if the pool runs short,
		// fewer than count particles are emitted.
		while (--i >= 0 && emitted < count) {
			if ((this.particles[i].flags & 0x2000) != 0x0) {
				continue;
			}
			// One random number feeds x, y, angle and speed, so these values are linked within a
			// single particle.
			int nextInt = random.nextInt();
			if (nextInt < 0) {
				nextInt = -nextInt;
			}
			final int x = left + nextInt % this.sizeX;
			final int y = top + nextInt % this.sizeY;
			this.particles[i].setPosition(x, y, this.posZ);
			int angle = this.baseAngle;
			if (this.angleSpread != 0x0) {
				angle += nextInt % this.angleSpread;
			}
			int wrappedAngle;
			// The angle is wrapped into [0, 25736) before the two fixedCos lookups.
			if ((wrappedAngle = angle % 25736) < 0) {
				wrappedAngle += 25736;
			}
			final int dirX = RICApp.fixedCos(wrappedAngle);
			final int dirY = RICApp.fixedCos(6434 - wrappedAngle);
			// Gives a speed in [minSpeed, maxSpeed), which scales the direction vector.
			final int speed = nextInt % (this.maxSpeed - this.minSpeed) + this.minSpeed;
			this.particles[i].velocityX = dirX * speed;
			this.particles[i].velocityY = dirY * speed;
			this.particles[i].gravity = this.particleGravity;
			int lifeRandom = random.nextInt();
			if (lifeRandom < 0) {
				lifeRandom = -lifeRandom;
			}
			// With bit 0x4000, life is random in [minLife, maxLife); without it, every particle
			// lives maxLife. Bit 0x8000 adds a random start delay taken from the same random
			// number.
			if ((this.flags & 0x4000) != 0x0) {
				this.particles[i].life = lifeRandom % (this.maxLife - this.minLife) + this.minLife;
			} else {
				this.particles[i].life = this.maxLife;
			}
			if ((this.flags & 0x8000) != 0x0) {
				this.particles[i].delay = lifeRandom % (this.maxLife - this.minLife);
			} else {
				this.particles[i].delay = 0;
			}
			// blend runs from 1 to 256 and moves from the target colour toward the start colour.
			// For example, startR 200, targetR 100 and blend 128 give red = 100 + (100 * 128 >> 8)
			// = 150.
			final int blend = (lifeRandom & 0xFF) + 1;
			this.particles[i].state = (targetR + (rangeR * blend >> 8) << 16 | targetG + (rangeG * blend >> 8) << 8 | targetB + (rangeB * blend >> 8) << 0);
			this.particles[i].flags |= 0x2000;
			++emitted;
		}
		this.flags |= 0x2000;
		// Clears bits 0x4000, 0x8000 and 0x10000, so these options apply to one emit call only.
		// Bit 0x2000 marks the emitter as active.
		this.flags &= 0xFFFE3FFF;
	}
	
	public final int initialize(final int n) {
		int i = 0;
		while (i < 50) {
			this.particles[i] = new Particle(this, this.layer);
			++i;
		}
		return 100;
	}
	
	public final void update(final int elapsed) {
		if ((this.flags & 0x2000) != 0x0) {
			this.elapsedTime += elapsed;
			// Idle checks begin only after 2000 ms of accumulated time, and the counter resets
			// only once every particle is inactive.
			if (this.elapsedTime > 2000) {
				int allDone = 1;
				int j = 0;
				while (j < 50) {
					if ((this.particles[j].flags & 0x2000) != 0x0) {
						allDone = 0;
						break;
					}
					++j;
				}
				if (allDone != 0) {
					this.elapsedTime = 0;
					this.flags &= 0xFFFFDFFF;
				}
			}
			if ((this.flags & 0x2000) != 0x0) {
				int i = 0;
				while (i < 50) {
					if ((this.particles[i].flags & 0x2000) != 0x0) {
						this.particles[i].update(elapsed);
					}
					++i;
				}
			}
		}
	}
	
	public final void paint(final Graphics graphics) {
		if ((this.flags & 0x2000) != 0x0) {
			int i = 0;
			while (i < 50) {
				if ((this.particles[i].flags & 0x2000) != 0x0) {
					this.particles[i].paint(graphics);
				}
				++i;
			}
		}
	}
}
