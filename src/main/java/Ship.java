/**
 * The ball. It bounces off the play area's edges, bricks, walls and the
 * paddle, and can carry a target node and a key.
 */
public final class Ship extends Sprite {
    /**
     * Compared with elapsedTime minus flatStart in updateMotion, so it is in the same units as the
     * timeDelta values that update adds up.
     */
    private static final int FLAT_LIMIT = 2000;    // time without vertical motion before tilting
    private static final int FLAT_LIMIT_LOW = 8000;     // same, near the bottom of the play area
    /**
     * Used only in update, where the sprite's sequence must hold at least STEER_DEN + 2 = 9 frames
     * before the three-by-three frame pick runs.
     */
    private static final int STEER_DEN = 7;
    /**
     * Added beyond the radius when the ship is pushed off an edge, so the strict edge test in
     * update does not fire again on the next step.
     */
    private static final int WALL_GAP = 512;        // clearance off static walls
    private static final int QUARTER_TURN = 6434;      // 90 degrees in 4.12 fixed-point radians
    /**
     * When every slot is taken, each add method clamps contactCount to the last slot, so a further
     * contact overwrites slot 5 and is not dropped.
     */
    private static final int MAX_CONTACTS = 6;      // contact slots

    /** Damage a hit by this ball does to a brick, by frame; -1 empties its health at once. */
    public int[] frameDamage = new int[7];

    /**
     * Carried node. Its frame changes as follows: attachTarget takes a new node in 0 and moves a
     * held 2 to 3; releaseTarget takes a new node in 2 and moves 0 to 3 and 1 to 4; detonate moves
     * 0 to 1 and 3 to 4; detachTarget moves 1 back to 0 and 4 back to 3. launchFrom acts only in
     * frames 2, 3 and 4. Dropping the node sets its flag bit 1.
     */
    private Sprite target;
    /**
     * Grows by timeDelta in update and drops back to 0 only in frame 6; it times the
     * near-horizontal run in updateMotion.
     */
    private int elapsedTime;
    /**
     * Zero means no near-horizontal run is being timed. A run that starts while elapsedTime is 0
     * looks the same as no run, so its start is recorded again on the next call.
     */
    private int flatStart;
    /**
     * Cleared at the start of each update. Bit 1 is set on a left-edge bounce, 2 on a right-edge
     * bounce and 4 on a top-edge bounce. When any bit is set, handleEvent uses an axis-aligned
     * normal in place of the gathered contact normals.
     */
    private int hitFlags;
    /**
     * Set after a paddle capture and cleared by updateMotion. Until then the paddle branch of
     * overlaps does not try to capture again.
     */
    private boolean hooked;

    /** Contact normal used to reflect the heading. */
    private int[] normal = new int[2];
    /**
     * One 4.12 push vector per slot, pointing from the surface toward the ship. The add methods
     * fill the slots and handleEvent adds them up into normal.
     */
    private int[][] contactVectors = new int[MAX_CONTACTS][2];
    /**
     * Point the ship is set off from along normal: the average contact point in handleEvent, or
     * the paddle surface point in tryCapture.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Surface point of each contact. handleEvent averages these points, and overlaps uses the last
     * one to place sparks.
     */
    private int[] contactX = new int[MAX_CONTACTS];
    private int[] contactY = new int[MAX_CONTACTS];
    /**
     * Squared distance shifted right by 12, so it is on the same scale as maxDist in
     * addSegmentContact. That method uses it to keep the closer of two edge contacts.
     */
    private int[] contactDist = new int[MAX_CONTACTS];
    /**
     * Number of slots in use. A paddle capture sets it to -1, which makes every add method and
     * isNear refuse further contacts until signal 101 sets it back to 0.
     */
    private int contactCount;
    /**
     * Set after contacts are resolved, so that the next signal 101 with a null source renormalizes
     * the heading once.
     */
    private boolean dirty;

    /**
     * Explosion extent passed to spawnExplosion by detonate. Both values stay 0 until reset sets
     * them to three times the sprite size.
     */
    private int rangeX;
    private int rangeY;

    /**
     * Frames come in even/odd pairs. Frames 0 and 4 deal 10, frames 1 and 5 deal 5, and charged
     * frames 2 and 3 deal -1. Frame 6 keeps the default 0.
     */
    public Ship(int resourceId) {
        super(resourceId, -1);
        frameDamage[0] = 10;
        frameDamage[1] = 5;
        frameDamage[2] = -1;
        frameDamage[3] = -1;
        frameDamage[4] = 10;
        frameDamage[5] = 5;
        // Its set bits are exactly the collisionCategory bits that overlaps handles: 1, 2, 0x10,
        // 0x40, 0x100, 0x200, 0x400 and 0x800.
        collisionMask = 0x0F53;
        // Flag 0x8000 lets update, in frame 0, choose the frame cell from the sub-unit position
        // while the ship moves.
        this.flags |= 0x8000;
    }

    /** While the carried node is in frame 2, 3 or 4, launches an extra ball from the sprite just hit. */
    private final void launchFrom(Sprite box) {
        if (target != null) {
            switch (target.frameIndex) {
                case 2:
                case 3:
                case 4: {
                    // When findActor returns null, no extra ball is launched.
                    Sprite ball = ((PlayScreen) layer).findActor(5332997, -1);
                    if (ball != null) {
                        layer.addChild(ball);
                        ball.setFrameIndex(1);
                        ball.setPosition(box.posX, box.posY, 1064960);
                        ball.flags |= 8;
                        // Clearing 0x2000 leaves the new ball unable to damage bricks, speed up or
                        // remove barrier rows. Those effects start only once it is captured by the
                        // paddle.
                        ball.flags &= ~0x2000;
                        ball.direction[0] = direction[0];
                        // The new ball's vertical component is made non-negative, so it never
                        // heads toward the top. If that equals this ship's own value, the
                        // horizontal component is mirrored so the two balls part. Example: ship
                        // (0x800, 0xE00) gives (-0x800, 0xE00); ship (0x800, -0xE00) gives (0x800,
                        // 0xE00).
                        ball.direction[1] = direction[1] < 0 ? -direction[1] : direction[1];
                        if (ball.direction[1] == direction[1]) {
                            ball.direction[0] = -ball.direction[0];
                        }
                        // The new ball starts at the play screen's topSpeed, whatever this ship's
                        // speed is.
                        ball.velocity = ((PlayScreen) layer).topSpeed;
                    }
                    break;
                }
            }
        }
    }

    /** Reflects the heading off the averaged contact normal and pushes the ship clear. */
    private final void bounce() {
        // A stopped ship keeps its heading and position.
        if (super.velocity <= 0) {
            return;
        }
        // Axis-aligned normals flip one component directly. A zero normal, from contact vectors
        // that cancel out, also lands in this branch and flips the horizontal component.
        if (normal[1] == 0) {
            direction[0] = -direction[0];
        } else if (normal[0] == 0) {
            direction[1] = -direction[1];
        } else {
            // General case, reflecting d minus 2(d·n)n in 4.12. Example: d = (0x1000, 0) and n =
            // (2896, 2896) give proj = 2896, doubled to 5792. Each component then loses 4095,
            // which yields (1, -4095).
            long proj = (long) direction[0] * normal[0] + (long) direction[1] * normal[1];
            // Shifting the 8.24 dot product back to 4.12 before doubling keeps the next products
            // within long range.
            proj >>= 12;
            proj <<= 1;
            direction[0] -= (int) ((long) normal[0] * proj >> 12);
            direction[1] -= (int) ((long) normal[1] * proj >> 12);
        }
        // Places the center half the size plus 0x800 off the anchor along the normal. Example:
        // sizeX 0x8000 gives an offset of 0x4800, which clears the surface by half a unit.
        setPosition(anchorX + (int) ((long) normal[0] * ((sizeX + 0x1000) >> 1) >> 12),
                    anchorY + (int) ((long) normal[1] * ((sizeY + 0x1000) >> 1) >> 12),
                    posZ);
        // Called without jitter, so only the flat-run tilt and the speed-up apply after a contact
        // bounce.
        updateMotion(false);
    }

    /** Scatters a spark burst along the wall impact. */
    private void spawnEffect(int x, int y, int nx, int ny) {
        // The emitter is shared, and each caller sets its fields afresh. Fields not set here, such
        // as minLife and its 0x8000 flag, keep whatever the last user left.
        ParticleEmitter fx = ((PlayScreen) layer).sparkEmitter;
        fx.setPosition(x, y, 0);
        fx.setSize(0x5000, 0x5000, 0);
        fx.particleGravity = 40140;
        fx.minSpeed = 15;
        fx.maxSpeed = 25;
        // Starts the fan 0x0C91 below the normal's angle, and 0x0C91 is half of QUARTER_TURN. The
        // spread of 0x1922 equals one QUARTER_TURN.
        fx.baseAngle = Sprite.atan2Fixed(nx, ny) - 0x0C91;
        fx.angleSpread = 0x1922;
        fx.colorTarget = 0xFFFFFF;
        fx.colorStart = 0xFFFFFF;
        fx.maxLife = 0x01F4;
        fx.emit(4);
    }

    /** Registers an axis-aligned box probe; returns true on contact. */
    private final boolean addBoxContact(Sprite probe) {
        // -1 is the mark a paddle capture leaves for the rest of the step.
        if (contactCount < 0) {
            return false;
        }
        // A stopped ship registers contacts only while flag 0x4000 is set.
        if (super.velocity <= 0 && (flags & 0x4000) == 0) {
            return false;
        }
        if (contactCount >= MAX_CONTACTS) {
            contactCount = MAX_CONTACTS - 1;
        }
        int gapX = boundLeft;
        int gapY = boundTop;
        int gapR = boundRight;
        int gapB = boundBottom;
        if (probe.boundLeft > gapX) {
            gapX = probe.boundLeft;
        }
        if (probe.boundRight < gapR) {
            gapR = probe.boundRight;
        }
        if (probe.boundTop > gapY) {
            gapY = probe.boundTop;
        }
        if (probe.boundBottom < gapB) {
            gapB = probe.boundBottom;
        }
        if (gapR <= gapX || gapB <= gapY) {
            gapX = probe.boundLeft;
            gapY = probe.boundTop;
            gapR = probe.boundRight;
            gapB = probe.boundBottom;
        }

        // The overlap sizes choose the case. If both are under the radius, the hit is on a corner.
        // Otherwise the narrower axis picks a side push or a top/bottom push. Example: radius
        // 0x4000, wx 0x1000 and wy 0x6000 give a horizontal push.
        int wx = gapR - gapX;
        int wy = gapB - gapY;
        int radius = sizeX >> 1;
        if (wx < radius && wy < radius) {
            // Small overlap on both axes: push away from the probe's nearest corner.
            contactVectors[contactCount][0] = posX;
            contactVectors[contactCount][1] = posY;
            if (posX < probe.posX) {
                contactX[contactCount] = probe.boundLeft;
            } else {
                contactX[contactCount] = probe.boundRight;
            }
            contactVectors[contactCount][0] -= contactX[contactCount];
            if (posY < probe.posY) {
                contactY[contactCount] = probe.boundTop;
            } else {
                contactY[contactCount] = probe.boundBottom;
            }
            contactVectors[contactCount][1] -= contactY[contactCount];
            long miss = (long) contactVectors[contactCount][0] * contactVectors[contactCount][0]
                      + (long) contactVectors[contactCount][1] * contactVectors[contactCount][1];
            if (miss >= (long) radius * radius) {
                return false;
            }
            RICApp.normalizeVector(contactVectors[contactCount], contactVectors[contactCount]);
        } else if (wx < wy) {
            // The previous position picks the side. A ship that moved past the probe's center this
            // step is still pushed back the way it came.
            if (prevX < probe.posX) {
                contactVectors[contactCount][0] = -0x1000;
                contactX[contactCount] = probe.boundLeft;
            } else {
                contactVectors[contactCount][0] = 0x1000;
                contactX[contactCount] = probe.boundRight;
            }
            contactVectors[contactCount][1] = 0;
            // A side contact keeps the ship's own vertical position as its contact point.
            contactY[contactCount] = posY;
        } else {
            if (prevY < probe.posY) {
                contactVectors[contactCount][1] = -0x1000;
                contactY[contactCount] = probe.boundTop;
            } else {
                contactVectors[contactCount][1] = 0x1000;
                contactY[contactCount] = probe.boundBottom;
            }
            contactVectors[contactCount][0] = 0;
            contactX[contactCount] = posX;
        }

        // Clamp the push to within 90 degrees of the reversed heading.
        int steer = Sprite.atan2Fixed(contactVectors[contactCount][0], contactVectors[contactCount][1])
                  - Sprite.atan2Fixed(-direction[0], -direction[1]);
        if (steer > 3217 << 2) {
            steer -= 12868 << 1;
        } else if (steer < -(3217 << 2)) {
            steer += 12868 << 1;
        }
        if (steer >= QUARTER_TURN) {
            contactVectors[contactCount][0] = -direction[0];
            contactVectors[contactCount][1] = -direction[1];
            RICApp.rotateVector(contactVectors[contactCount], 6077);
        } else if (steer <= -QUARTER_TURN) {
            contactVectors[contactCount][0] = -direction[0];
            contactVectors[contactCount][1] = -direction[1];
            RICApp.rotateVector(contactVectors[contactCount], -6077);
        }

        // A push along the heading's own direction is turned into a sideways push.
        if ((direction[1] < 0 && contactVectors[contactCount][1] < 0)
            || (direction[1] > 0 && contactVectors[contactCount][1] > 0)) {
            if (contactVectors[contactCount][0] == 0) {
                if (prevX < probe.posX) {
                    contactVectors[contactCount][0] = -0x1000;
                    contactX[contactCount] = probe.boundLeft;
                } else {
                    contactVectors[contactCount][0] = 0x1000;
                    contactX[contactCount] = probe.boundRight;
                }
                contactVectors[contactCount][1] = 0;
                contactY[contactCount] = posY;
            }
        }
        // Does the same for a horizontal push that matches the heading's horizontal sign, turning
        // it into a vertical push.
        if ((direction[0] < 0 && contactVectors[contactCount][0] < 0)
            || (direction[0] > 0 && contactVectors[contactCount][0] > 0)) {
            if (contactVectors[contactCount][1] == 0) {
                if (prevY < probe.posY) {
                    contactVectors[contactCount][1] = -0x1000;
                    contactY[contactCount] = probe.boundTop;
                } else {
                    contactVectors[contactCount][1] = 0x1000;
                    contactY[contactCount] = probe.boundBottom;
                }
                contactVectors[contactCount][0] = 0;
                contactX[contactCount] = posX;
            }
        }
        contactCount++;
        return true;
    }

    /** Registers a circular probe; returns true on contact. */
    private final boolean addCircleContact(Sprite probe) {
        if (contactCount < 0) {
            return false;
        }
        if (super.velocity <= 0 && (flags & 0x4000) == 0) {
            return false;
        }
        if (contactCount >= MAX_CONTACTS) {
            contactCount = MAX_CONTACTS - 1;
        }
        // The probe's reach uses the smaller of its two sizes. Example: ship radius 0x4000 against
        // a 0x6000 by 0x8000 probe gives r = 0x4000 + 0x3000 = 0x7000.
        int radius = sizeX >> 1;
        int side = probe.sizeX;
        if (probe.sizeX != probe.sizeY && side > probe.sizeY) {
            side = probe.sizeY;
        }

        long r = radius + (side >> 1);
        contactVectors[contactCount][0] = posX - probe.posX;
        contactVectors[contactCount][1] = posY - probe.posY;
        // Squares are taken in long, so large position offsets do not overflow before the
        // comparison.
        long dist = (long) contactVectors[contactCount][0] * contactVectors[contactCount][0]
                  + (long) contactVectors[contactCount][1] * contactVectors[contactCount][1];
        if (dist >= r * r) {
            return false;
        }
        RICApp.normalizeVector(contactVectors[contactCount], contactVectors[contactCount]);
        // The contact point is the probe center plus the unit push scaled by half the probe's size
        // on each axis.
        contactX[contactCount] = probe.posX
            + (int) ((long) contactVectors[contactCount][0] * (probe.sizeX >> 1) >> 12);
        contactY[contactCount] = probe.posY
            + (int) ((long) contactVectors[contactCount][1] * (probe.sizeY >> 1) >> 12);
        contactCount++;
        return true;
    }

    /** Checks whether the ship's center lies inside the node's radius. */
    private final boolean isNear(Sprite node) {
        if (contactCount < 0) {
            return false;
        }
        if (super.velocity <= 0 && (flags & 0x4000) == 0) {
            return false;
        }
        if (contactCount >= MAX_CONTACTS) {
            contactCount = MAX_CONTACTS - 1;
        }
        // Only half the node's width counts, not the ship's radius, so the test is true only when
        // the ship's center is inside.
        long reach = node.sizeX >> 1;
        // Uses the current slot as scratch space. contactCount is not advanced, but it can be
        // clamped to the last slot.
        contactVectors[contactCount][0] = posX - node.posX;
        contactVectors[contactCount][1] = posY - node.posY;
        long dist = (long) contactVectors[contactCount][0] * contactVectors[contactCount][0]
                  + (long) contactVectors[contactCount][1] * contactVectors[contactCount][1];
        return dist < reach * reach;
    }

    /** Bounces the ball off the top of the paddle and aims it by where it hit; false if the ball is not falling or is below the paddle. */
    private final boolean tryCapture(Sprite paddle) {
        // Only a moving ship heading down the screen (positive vertical component) can be
        // captured.
        if (super.velocity <= 0 || direction[1] <= 0) {
            return false;
        }
        // A ship already below the paddle's bottom has its horizontal heading mirrored and is not
        // captured.
        if (posY > paddle.boundBottom) {
            direction[0] = -direction[0];
            return false;
        }
        // The default is a flat top: the normal points straight up and the anchor is on the
        // paddle's top edge under the ship.
        normal[0] = 0;
        normal[1] = -0x1000;
        anchorX = posX;
        anchorY = paddle.boundTop;
        // In frames that are multiples of 3, hits within 0x8000 of either end use a fixed point
        // inside the paddle. The normal then points from that point to the ship. refY stays 0 in
        // the middle span, so only end hits take this branch.
        if (paddle.frameIndex % 3 == 0) {
            // Near either end of the paddle, the normal points away from a fixed corner point.
            int refX = 0;
            int refY = 0;
            if (posX < paddle.boundLeft + 0x8000) {
                refX = paddle.boundLeft + 0x13800;
                refY = paddle.boundTop + 0x15800;
            } else if (posX > paddle.boundRight - 0x8000) {
                refX = paddle.boundLeft + 0x10800;
                refY = paddle.boundTop + 0x15800;
            }
            if (refY != 0) {
                long dx = posX - refX;
                long dy = posY - refY;
                // Beyond the ship's radius plus 0x18800 from the point, there is no capture.
                // Otherwise the anchor is put on the circle of radius 0x18800 around the point.
                long reach = (sizeX >> 1) + 0x18800;
                if (dx * dx + dy * dy >= reach * reach) {
                    return false;
                }
                normal[0] = (int) dx;
                normal[1] = (int) dy;
                RICApp.normalizeVector(normal, normal);
                anchorX = refX + (int) ((long) normal[0] * 0x18800 >> 12);
                anchorY = refY + (int) ((long) normal[1] * 0x18800 >> 12);
            }
        }
        ((PlayScreen) layer).attachVehicle(this);
        // aimAt overwrites the heading from the hit offset alone. The incoming direction is lost,
        // and the normal above serves only to place the ship.
        aimAt(paddle);
        // Places the center half the size off the anchor. Unlike bounce, it adds no extra
        // half-unit gap.
        setPosition(anchorX + (int) ((long) normal[0] * (sizeX >> 1) >> 12),
                    anchorY + (int) ((long) normal[1] * (sizeY >> 1) >> 12),
                    posZ);
        if (super.velocity > 0) {
            updateMotion(false);
        }
        // Blocks the other add methods for this step, so handleEvent does not bounce the ship
        // again after a capture.
        contactCount = -1;
        return true;
    }

    /** Registers contacts against a polyline probe; returns true on contact. */
    private final boolean addSegmentContact(Sprite probe) {
        if (contactCount < 0) {
            return false;
        }
        if (super.velocity <= 0 && (flags & 0x4000) == 0) {
            return false;
        }
        boolean vertexHit = false;
        boolean hit = false;
        int firstContact = contactCount;
        int halfSize = (sizeX >> 1);
        // The squared radius is shifted right by 12 so it compares directly with contactDist.
        int maxDist = (int) (((long) halfSize * halfSize) >> 12);
        int bestEdge = -1;
        // Each pair of consecutive vertices is one edge. Vertices are stored relative to the
        // probe's top-left bound.
        for (int i = 0; i < probe.vertexCount - 1; i++) {
            int ex0 = probe.vertexX[i] + probe.boundLeft;
            int ex1 = probe.vertexX[i + 1] + probe.boundLeft;
            int ey0 = probe.vertexY[i] + probe.boundTop;
            int ey1 = probe.vertexY[i + 1] + probe.boundTop;
            int edx = ex1 - ex0;
            int edy = ey1 - ey0;
            long ld;
            // Cross product of this step's motion (previous minus current) with the edge. It is
            // zero when the ship did not move or moved parallel to the edge, and then the crossing
            // test is skipped.
            ld = ((long) (prevY - posY) * edx - (long) (prevX - posX) * edy) >> 12;
            if (ld != 0) {
                long le0;
                le0 = (long) edx * (ey0 - posY) - (long) edy * (ex0 - posX);
                // la is the 4.12 fraction along the step from the current to the previous
                // position, and lb is the fraction along the edge. Both in [0, 0x1000] means the
                // path crossed this edge.
                int la = (int) (le0 / ld);
                if (0 <= la && la <= 0x1000) {
                    long le1;
                    le1 = (long) (prevX - posX) * (ey0 - posY)
                         - (long) (prevY - posY) * (ex0 - posX);
                    int lb = (int) (le1 / ld);
                    if (0 <= lb && lb <= 0x1000) {
                        hit = true;
                    }
                }
            }
            long len;
            // Projects the center onto the edge's line. la becomes the 4.12 fraction of the
            // nearest point, which can fall outside the edge.
            len = (long) (posX - ex0) * edx + (long) (posY - ey0) * edy;
            long len2 = (long) edx * edx + (long) edy * edy >> 12;
            int la = (int) (len / len2);
            int bx = ex0 + (int) ((long) edx * la >> 12);
            int by = ey0 + (int) ((long) edy * la >> 12);
            // A crossing wins outright. Contacts from earlier edges of this probe are dropped, and
            // only this edge's nearest point and normal are kept.
            if (hit) {
                contactCount = firstContact;
                if (contactCount >= MAX_CONTACTS) {
                    contactCount = MAX_CONTACTS - 1;
                }
                contactX[contactCount] = bx;
                contactY[contactCount] = by;
                contactVectors[contactCount][0] = probe.normalX[i];
                contactVectors[contactCount][1] = probe.normalY[i];
                contactCount++;
                return true;
            }
            if (contactCount >= MAX_CONTACTS) {
                contactCount = MAX_CONTACTS - 1;
            }
            long cdx = posX - bx;
            long cdy = posY - by;
            contactDist[contactCount] = (int) ((cdx * cdx + cdy * cdy) >> 12);
            if (contactDist[contactCount] <= maxDist) {
                // When the projection falls past an end, the distance to that vertex is used. If
                // it is close enough, the contact snaps to the vertex; if not, la stays out of
                // range and the edge is skipped.
                if (la < 0) {
                    long cdx0 = posX - ex0;
                    long cdy0 = posY - ey0;
                    contactDist[contactCount] = (int) ((cdx0 * cdx0 + cdy0 * cdy0) >> 12);
                    if (contactDist[contactCount] <= maxDist) {
                            la = 0;
                        bx = ex0;
                        by = ey0;
                        vertexHit = true;
                    }
                } else if (la > 0x1000) {
                    long cdx1 = posX - ex1;
                    long cdy1 = posY - ey1;
                    contactDist[contactCount] = (int) ((cdx1 * cdx1 + cdy1 * cdy1) >> 12);
                    if (contactDist[contactCount] <= maxDist) {
                            la = 0x1000;
                        bx = ex1;
                        by = ey1;
                        vertexHit = true;
                    }
                }
                if (0 <= la && la <= 0x1000) {
                    bestEdge = i;
                    contactX[contactCount] = bx;
                    contactY[contactCount] = by;
                    contactVectors[contactCount][0] = probe.normalX[i];
                    contactVectors[contactCount][1] = probe.normalY[i];
                    contactCount++;
                    if (contactCount >= MAX_CONTACTS) {
                        // Stops scanning edges once every slot is full.
                        break;
                    }
                }
            }
        }
        // With two or more edge contacts and none at a vertex, compare the first two normals. If
        // the second turns the positive way, keep only the closer of the two and drop any further
        // contacts. Otherwise handleEvent averages them all.
        if (contactCount - firstContact >= 2 && !vertexHit) {
            // When the second edge turns the positive way, keep only the closer of the first two contacts.
            int steer = Sprite.atan2Fixed(contactVectors[firstContact + 1][0],
                                          contactVectors[firstContact + 1][1])
                      - Sprite.atan2Fixed(contactVectors[firstContact][0],
                                          contactVectors[firstContact][1]);
            if (steer > 3217 << 2) {
                steer -= 12868 << 1;
            } else if (steer < -(3217 << 2)) {
                steer += 12868 << 1;
            }
            if (steer > 0) {
                if (contactDist[firstContact + 1] < contactDist[firstContact]) {
                    contactX[firstContact] = contactX[firstContact + 1];
                    contactY[firstContact] = contactY[firstContact + 1];
                    contactVectors[firstContact][0] = contactVectors[firstContact + 1][0];
                    contactVectors[firstContact][1] = contactVectors[firstContact + 1][1];
                    contactDist[firstContact] = contactDist[firstContact + 1];
                }
                contactCount = firstContact + 1;
            }
        }
        // bestEdge is set only by a non-crossing contact, so this return reports whether any edge
        // within reach was recorded.
        if (bestEdge >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds random jitter when asked, tilts a ship that has moved nearly
     * horizontally for too long, and speeds it up while it is active.
     */
    private void updateMotion(boolean jitter) {
        PlayScreen play = (PlayScreen) layer;
        // With jitter, the heading gets a random rotation when the low three random bits equal 3,
        // a one-in-eight chance.
        if (jitter && (RICApp.instance.nextRandom() & 7) == 3) {
            rotate(RICApp.toFixedAngle(RICApp.instance.nextRandom() % 40960));
        }
        // Treats the heading as near-horizontal while its vertical part is within ±714 of a 0x1000
        // unit.
        if (-714 <= direction[1] && direction[1] <= 714) {
            if (flatStart == 0) {
                flatStart = elapsedTime;
            }
            int limit = Ship.FLAT_LIMIT;
            int rate = 571;
            // Within 0x23000 of the area bottom, the ship waits longer (FLAT_LIMIT_LOW) and tilts
            // by the smaller rate.
            if (posY > play.areaBottom - 0x23000) {
                limit = Ship.FLAT_LIMIT_LOW;
                rate = 142;
            }
            // Once the run is over the limit, every call rotates the heading by rate until it
            // leaves the band. The sign of the rotation is chosen from the heading's quadrant.
            if (elapsedTime - flatStart > limit) {
                if (direction[0] > 0) {
                    if (direction[1] < 0) {
                        rotate(-rate);
                    } else {
                        rotate(rate);
                    }
                } else if (direction[1] < 0) {
                    rotate(rate);
                } else {
                    rotate(-rate);
                }
            }
        } else {
            flatStart = 0;
        }
        // Only a ship with flag 0x2000 gains bounceSpeedUp per call, capped at maxBallSpeed.
        if ((flags & 0x2000) != 0) {
            super.velocity += play.bounceSpeedUp;
            if (super.velocity > play.maxBallSpeed) {
                super.velocity = play.maxBallSpeed;
            }
        }
        // Any motion update allows the paddle to capture again.
        hooked = false;
    }

    /**
     * Angle for the offset from the paddle's center, up to 90 degrees at its
     * edge; reduced to three quarters unless the paddle's frame is a multiple of 3.
     */
    private int computeSteer(Sprite paddle) {
        // Scales the offset from the paddle center by QUARTER_TURN over the paddle width, so an
        // end gives half of QUARTER_TURN. Example: width 0x20000 and offset 0x8000 give 6434 / 4 =
        // 1608.
        int steer = (posX - paddle.posX) * Ship.QUARTER_TURN / paddle.sizeX;
        if (paddle.frameIndex % 3 != 0) {
            // Example: 1608 * 3 >> 2 = 1206.
            steer *= 3;
            steer >>= 2;
        }
        return steer;
    }

    /** Points the heading up, rotated by the offset angle, and returns that angle. */
    public final int aimAt(Sprite paddle) {
        int steer = computeSteer(paddle);
        // Starting from a straight-up unit heading makes the result depend only on steer.
        direction[0] = 0;
        direction[1] = -0x1000;
        RICApp.rotateVector(direction, steer);
        return steer;
    }

    /** Returns to frame 0, drops the target and resets the blast size. */
    public final void reset() {
        // Frame 0 and no target make isActive false. The dropped node is marked with flag bit 1.
        setFrameIndex(0);
        if (target != null) {
            target.flags |= 1;
            target = null;
        }
        // Explosion reach is three times the sprite size on each axis.
        rangeX = sizeX * 3;
        rangeY = sizeY * 3;
        // Clears the inherited velocity offset and its timer.
        velocityOffsetTime = 0;
        velocityOffset = 0;
    }

    /**
     * Sets the odd bit of the frame pair: 0 goes to 1, 2 to 3 and 4 to 5. Odd frames stay
     * unchanged, and in frameDamage an odd frame deals 5 where its even partner deals 10.
     */
    public final void advanceState() {
        if ((frameIndex & 1) == 0) {
            setFrameIndex(frameIndex + 1);
        }
    }

    /** Switches to the charging frame, keeping the odd bit. */
    public final void startCharge() {
        if ((frameIndex & 1) == 0) {
            setFrameIndex(2);
        } else {
            setFrameIndex(3);
        }
    }

    /** Switches to the firing frame, randomizing the fire timer and angle unless already firing. */
    public final void startFire() {
        // Outside frames 4 and 5, rolls a fresh countdown in [0, 650) into state and an angle of 0
        // to 7 times 0x0C91 into tileId. Masking with 0x7FFFFFFF before % keeps both non-negative.
        switch (frameIndex) {
            default:
                state = RICApp.instance.nextRandom();
                state &= 0x7FFFFFFF;
                state %= 650;
                tileId = RICApp.instance.nextRandom();
                tileId &= 0x7FFFFFFF;
                tileId %= 8;
                tileId *= 0x0C91;
                break;

            case 4:
            case 5:
                break;
        }
        // Keeps the parity of the current pair.
        if ((frameIndex & 1) == 0) {
            setFrameIndex(4);
        } else {
            setFrameIndex(5);
        }
    }

    /** Takes a target node in frame 0, or advances the held one. */
    public final void attachTarget() {
        // A new node starts in frame 0 at the ship's position. Of the held frames, only 2 moves on
        // (to 3).
        if (target == null) {
            target = ((PlayScreen) layer).findActor(2506758, -1);
            if (target != null) {
                layer.addChild(target);
                target.setFrameIndex(0);
                target.setPosition(posX, posY, 1024000);
            }
        } else {
            switch (target.frameIndex) {
                case 2:
                    // Frames other than 2 are left as they are.
                    target.setFrameIndex(3);
                    break;
            }
        }
    }

    /** Takes a target node in frame 2, or advances the held one. */
    public final void releaseTarget() {
        // A new node starts in frame 2. A held 0 moves to 3 and a held 1 to 4; other frames stay.
        if (target == null) {
            target = ((PlayScreen) layer).findActor(2506758, -1);
            if (target != null) {
                layer.addChild(target);
                target.setFrameIndex(2);
                target.setPosition(posX, posY, 1024000);
            }
        } else {
            switch (target.frameIndex) {
                case 0:
                    target.setFrameIndex(3);
                    break;
                case 1:
                    target.setFrameIndex(4);
                    break;
            }
        }
    }

    /** Detonates the carried node: sets off an explosion at the ball; returns whether it did. */
    public final boolean detonate() {
        // Only frames 0 and 3 detonate. The explosion uses rangeX and rangeY, which are 0 until
        // reset sets them.
        boolean active = false;
        if (target != null) {
            switch (target.frameIndex) {
                case 0:
                    target.setFrameIndex(1);
                    active = true;
                    break;
                case 3:
                    target.setFrameIndex(4);
                    active = true;
                    break;
            }
        }
        if (active) {
            ((PlayScreen) layer).spawnExplosion(posX, posY, rangeX, rangeY);
        }
        return active;
    }

    /** Steps the target back out of its detonated frame. */
    private void detachTarget() {
        // Reverses detonate's steps: 1 goes back to 0 and 4 back to 3.
        if (target != null) {
            switch (target.frameIndex) {
                case 1:
                    target.setFrameIndex(0);
                    break;
                case 4:
                    target.setFrameIndex(3);
                    break;
            }
        }
    }

    /** Copies heading, frame and target frame from another ship. */
    public final void copyFrom(Ship ship) {
        direction[0] = ship.direction[0];
        direction[1] = ship.direction[1];
        // A copied firing frame goes through startCharge first. That makes startFire roll a new
        // timer and angle instead of keeping this ship's.
        setFrameIndex(ship.frameIndex);
        switch (frameIndex) {
            case 4:
            case 5:
                startCharge();
                startFire();
                break;
        }
        // Reuses this ship's node when it has one. After the frame is copied, detachTarget brings
        // a detonated frame back to 0 or 3.
        if (ship.target != null) {
            if (target == null) {
                target = ((PlayScreen) layer).findActor(2506758, -1);
            }
            if (target != null) {
                layer.addChild(target);
                target.setFrameIndex(ship.target.frameIndex);
                detachTarget();
            }
        }
    }

    /** Tells whether the ball is charged (frames 2 and 3). */
    public final boolean isCharged() {
        return frameIndex == 2 || frameIndex == 3;
    }

    /**
     * Inactive only in plain frame 0 with nothing carried.
     */
    public final boolean isActive() {
        if (frameIndex == 0 && target == null) {
            return false;
        }
        return true;
    }

    public final void update(int timeDelta) {
        elapsedTime += timeDelta;
        PlayScreen play = (PlayScreen) layer;
        // In frame 0, flag 0x20 is cleared before the inherited update runs.
        if (frameIndex == 0) {
            flags &= ~0x20;
        }
        super.update(timeDelta);
        // Frame 6 adds up the moves of the linked chain, moves the ship by that total and returns.
        // It skips edge bounces, effects and firing, and resets elapsedTime.
        if (frameIndex == 6) {
            for (Sprite part = linked; part != null; part = part.linked) {
                moveX += part.moveX;
                super.moveY += part.moveY;
            }
            setPosition(posX + moveX, super.posY + super.moveY, posZ);
            elapsedTime = 0;
            return;
        }
        hitFlags = 0;
        int radius = sizeX >> 1;
        int sfx = -1;
        // A ship more than its own height below the area bottom gets flag bit 1, gives up its node
        // and key, and loses 0x2000. A stopped ship skips the edge bounces.
        if (posY > play.areaBottom + sizeY) {
            flags |= 1;
            if (target != null) {
                target.flags |= 1;
                target = null;
            }
            if (owner != null) {
                play.releaseKey(owner);
                owner = null;
            }
            flags &= ~0x2000;
        } else if (super.velocity > 0) {
            // Bounce off the top, left, right and bottom edges of the play area.
            if (posY < play.areaTop + radius && direction[1] < 0) {
                hitFlags |= 4;
                spawnEffect(posX, play.areaTop, 0, 0x1000);
                if (direction[1] < 0) {
                    direction[1] = -direction[1];
                }
                setPosition(posX, play.areaTop + radius + WALL_GAP, posZ);
                // If the previous position was also past the edge, it is moved to the new
                // position. The prev-based tests in the contact methods then see no path through
                // the wall.
                if (prevY < play.areaTop + radius) {
                    prevY = posY;
                }
                updateMotion(true);
            }
            if (posX < play.areaLeft + radius && direction[0] < 0) {
                hitFlags |= 1;
                spawnEffect(play.areaLeft, posY, 0x1000, 0);
                if (direction[0] < 0) {
                    direction[0] = -direction[0];
                }
                setPosition(play.areaLeft + radius + WALL_GAP, posY, posZ);
                if (prevX < play.areaLeft + radius) {
                    prevX = posX;
                }
                updateMotion(true);
            }
            if (posX > play.areaRight - radius && direction[0] > 0) {
                hitFlags |= 2;
                spawnEffect(play.areaRight, posY, -0x1000, 0);
                if (direction[0] > 0) {
                    direction[0] = -direction[0];
                }
                setPosition(play.areaRight - radius - WALL_GAP, posY, posZ);
                if (prevX > play.areaRight - radius) {
                    prevX = posX;
                }
                updateMotion(true);
            }
            // The bottom barrier sets no hitFlags bit and makes no spark. With 0x2000, it removes
            // a barrier row and queues sound 6.
            if (posY > play.barrierY - radius && direction[1] > 0) {
                if (direction[1] > 0) {
                    direction[1] = -direction[1];
                }
                setPosition(posX, play.barrierY - radius - WALL_GAP, posZ);
                if (prevY > play.barrierY - radius) {
                    prevY = posY;
                }
                updateMotion(true);
                if ((flags & 0x2000) != 0) {
                    play.removeBarrierRow();
                    sfx = 6;
                }
            }
        }
        // The carried node follows the ship at a fixed depth, and the key sits one depth step in
        // front of the ship.
        if (target != null) {
            target.setPosition(posX, posY, 1024000);
        }
        if (owner != null) {
            owner.setPosition(posX, posY, posZ + 1);
        }

        switch (frameIndex) {
            case 0:
                // Pick one of nine frames from the sub-unit fraction of the position.
                if (getSequenceLength() >= Ship.STEER_DEN + 2) {
                    int cell = 4;
                    if ((flags & 0x8000) != 0 && super.velocity > 0) {
                        int nx = posX & 0xF00;
                        int ny = posY & 0xF00;
                        int cx;
                        if (nx <= 0x400) {
                            cx = 0;
                        } else if (nx <= 0xA00) {
                            cx = 1;
                        } else {
                            cx = 2;
                        }
                        int cy;
                        if (ny <= 0x400) {
                            cy = 0;
                        } else if (ny <= 0xA00) {
                            cy = 1;
                        } else {
                            cy = 2;
                        }
                        cell = cx + cy * 3;
                    }
                    if (frameOffset != cell) {
                        updateFrameData(cell);
                    }
                }
                break;
        }

        switch (frameIndex) {
            case 2:
            case 3: {
                // Charging aura around the ship.
                ParticleEmitter fx = play.sparkEmitter;
                fx.setPosition(posX, posY, 0);
                fx.setSize(sizeX - 0x2000, sizeY - 0x2000, 0);
                fx.flags |= 0x8000;
                fx.particleGravity = 0;
                fx.minSpeed = 15;
                fx.maxSpeed = 25;
                fx.baseAngle = 0;
                fx.angleSpread = 25736;
                fx.colorTarget = 116480;
                fx.colorStart = 4713783;
                fx.minLife = 1;
                fx.maxLife = 0x01F4;
                fx.emit(6);
                break;
            }

            case 4:
            case 5:
                // The countdown fires at most one shot per update. The angle then moves on an
                // eighth turn and wraps at 25736. Example: state 100 and delta 120 give -20, then
                // 630. A delta of 800 gives -50, which is reset to 650. A stopped ship holds the
                // timer at 650.
                if (super.velocity > 0) {
                    state -= timeDelta;
                    if (state <= 0) {
                        play.fireShot(1, tileId, posX, posY);
                        sfx = 0;
                        tileId += 0x0C91;
                        if (tileId >= 25736) {
                            tileId -= 25736;
                        }
                        state += 650;
                        if (state <= 0) {
                            state = 650;
                        }
                    }
                } else {
                    state = 650;
                }
                break;
        }

        // At most one sound per update. A shot's sound 0 replaces the barrier's 6 because it is
        // set later.
        if (sfx >= 0) {
            RICApp.instance.queueSound(sfx);
        }
    }

    public final boolean overlaps(Sprite other) {
        boolean hit = false;
        // Only the first matching category bit is handled, so a sprite with several bits falls
        // into the earliest branch. Flag 0x400 on a brick selects the circle test.
        if ((other.collisionCategory & 1) != 0) {
            if (super.overlaps(other)) {
                Piece box = (Piece) other;
                if ((box.flags & 0x400) != 0) {
                    hit = addCircleContact(box);
                } else {
                    hit = addBoxContact(box);
                }
                if (hit) {
                    boolean broken = false;
                    // Contacts are always kept for the bounce, but sparks and damage happen only
                    // with flag 0x2000.
                    if ((flags & 0x2000) != 0) {
                    int last = contactCount - 1;
                    spawnEffect(contactX[last], contactY[last], contactVectors[last][0],
                                contactVectors[last][1]);
                        PlayScreen play = (PlayScreen) layer;
                        // Outside the charged frames, a brick with tileId 3 takes no damage from a
                        // ball whose center is at or above its own (smaller y). A brick with
                        // tileId 4 takes none from a ball at or below its center.
                        int damage = frameDamage[frameIndex];
                        switch (frameIndex) {
                            case 2:
                            case 3:
                                break;
                            default:
                                if ((box.tileId == 3 && posY <= box.posY)
                                    || (box.tileId == 4 && posY >= box.posY)) {
                                    damage = 0;
                                }
                                break;
                        }
                        // tileId 14 breaks only when the ball carries a key. The key is used up,
                        // and the brick stops colliding and adds its points.
                        if (box.tileId == 14) {
                            if (owner != null) {
                                owner.flags |= 1;
                                owner = null;
                                box.collisionCategory = 0;
                                box.setFrameIndex(1);
                                box.flags |= 0x80;
                                play.clearCheckTimer = 0xFA;
                                play.score += box.points;
                                play.queueAchievement(14);
                                broken = true;
                            }
                        } else if ((flags & 0x4000) != 0 && damage >= 0) {
                            box.destroy();
                            broken = true;
                        } else {
                            // The push is negated so that takeHit gets a direction pointing into
                            // the brick.
                            broken = box.takeHit(damage, -contactVectors[last][0],
                                                -contactVectors[last][1]);
                        }
                        // A broken brick may launch an extra ball, and it hands a free key to a
                        // ball that holds none.
                        if (broken) {
                            launchFrom(box);
                            if (owner == null) {
                                owner = play.takeFreeKey();
                            }
                        }
                    }
                }
            }
        } else if ((other.collisionCategory & 2) != 0) {
            // detachTarget runs before reset. On the first capture, reset then sets 0x2000,
            // returns to frame 0 and drops the node.
            if (!hooked && super.overlaps(other) && tryCapture(other)) {
                detachTarget();
                spawnEffect(anchorX, anchorY, normal[0], normal[1]);
                if ((flags & 0x2000) == 0) {
                    flags |= 0x2000;
                    reset();
                }
                hooked = true;
                hit = true;
            }
        } else if ((other.collisionCategory & 0x40) != 0) {
            // The contact slot is removed again right after it is made, so collecting the star
            // does not bounce the ball. hit takes the overlap and contact result.
            if ((flags & 0x2000) != 0 && (hit = super.overlaps(other)
                && addCircleContact(other))) {
                contactCount--;
                other.flags |= 1;
                ParticleEmitter fx = ((PlayScreen) layer).sparkEmitter;
                fx.setPosition(other.posX, other.posY, 0);
                fx.setSize(0x2000, 0x2000, 0);
                fx.flags |= 0x8000;
                fx.particleGravity = 0;
                fx.minSpeed = 15;
                fx.maxSpeed = 25;
                fx.baseAngle = 0;
                fx.angleSpread = 25736;
                fx.colorTarget = 15457603;
                fx.colorStart = 12692255;
                fx.minLife = 1;
                fx.maxLife = 0x01F4;
                fx.emit(6);
                ((PlayScreen) layer).collectStar();
                launchFrom(other);
            }
        } else if ((other.collisionCategory & 0x100) != 0) {
            // The contact is kept, so the ball bounces either way. Only with 0x2000 is the parked
            // ship released at this ship's speed, with category 0 and no link. At difficulty 3 and
            // above it is moved to the odd frame of its pair.
            if (super.overlaps(other)) {
                Ship parked = (Ship) other;
                if (addCircleContact(parked)) {
                    if ((flags & 0x2000) != 0) {
                    int last = contactCount - 1;
                    parked.setPosition(parked.posX, parked.posY, posZ);
                    parked.collisionCategory = 0;
                    parked.flags |= 0x2008;
                    parked.velocity = super.velocity;
                    parked.linked = null;
                    parked.reset();
                    if (RICApp.instance.getDifficulty() >= 3) {
                        parked.advanceState();
                    }
                        // Negating the push sends the released ship straight away from this one.
                        parked.direction[0] = -contactVectors[last][0];
                        parked.direction[1] = -contactVectors[last][1];
                    }
                    hit = true;
                }
            }
        } else if ((other.collisionCategory & 0x10) != 0) {
            // Category 0x10 adds 1000 points and marks the sprite with bit 1. It records no
            // contact, so the ball does not bounce.
            if ((flags & 0x2000) != 0 && super.overlaps(other)) {
                other.flags |= 1;
                PlayScreen play = (PlayScreen) layer;
                play.score += 1000;
                hit = true;
            }
        } else if ((other.collisionCategory & 0x400) != 0) {
            // The center must lie inside the node. The ship then jumps to the node's owner
            // position. Clearing 0x2000 around updateMotion gives the jump a jitter chance without
            // a speed-up.
            if ((flags & 0x2000) != 0 && (flags & 0x4000) == 0
                && super.overlaps(other) && isNear(other)) {
                Sprite exit = other.owner;
                setPosition(exit.posX, exit.posY, posZ);
                flags &= ~0x2000;
                updateMotion(true);
                flags |= 0x2000;
                hit = true;
            }
        } else if ((other.collisionCategory & 0x800) != 0) {
            // Frame 0 of the node calls slowDown and frame 1 calls speedUp, both with 2000. No
            // contact is recorded.
            if ((flags & 0x2000) != 0 && (flags & 0x4000) == 0
                && super.overlaps(other) && isNear(other)) {
                switch (other.frameIndex) {
                    case 0:
                        slowDown(2000);
                        break;
                    case 1:
                        speedUp(2000);
                        break;
                }
                hit = true;
            }
        } else if ((other.collisionCategory & 0x200) != 0) {
            Sprite wall = other;
            if (super.overlaps(wall)) {
                // A wall with vertices is tested edge by edge; one without is tested as a box.
                if (wall.vertexCount > 0) {
                    hit = addSegmentContact(wall);
                } else {
                    hit = addBoxContact(wall);
                }
                if (hit && (flags & 0x2000) != 0) {
                    int last = contactCount - 1;
                    spawnEffect(contactX[last], contactY[last], contactVectors[last][0],
                                contactVectors[last][1]);
                }
            }
        }
        // hit means a branch acted. The bounce itself waits for signal 101.
        return hit;
    }

    public final boolean handleEvent(Sprite source, int signal, Object data, int index) {
        switch (signal) {
            case 101:
                // Resolve the contacts gathered this step; a null sprite renormalizes the heading afterwards.
                if (source == null) {
                    if (dirty) {
                        RICApp.normalizeVector(direction, direction);
                        dirty = false;
                    }
                    break;
                }
                // Example: contact points (0x10000, 0x20000) and (0x12000, 0x20000) give an anchor
                // of (0x11000, 0x20000).
                if (contactCount > 0) {
                    anchorX = contactX[0];
                    anchorY = contactY[0];
                    if (contactCount > 1) {
                        for (int i = 1; i < contactCount; i++) {
                            anchorX += contactX[i];
                            anchorY += contactY[i];
                        }
                        anchorX /= contactCount;
                        anchorY /= contactCount;
                    }
                    if (hitFlags != 0) {
                        // A left or right edge hit gives a vertical normal against the heading's
                        // vertical part, so bounce flips that part. A top hit alone gives a
                        // horizontal normal.
                        if ((hitFlags & 3) != 0) {
                            if (direction[1] < 0) {
                                normal[1] = 0x1000;
                            } else {
                                normal[1] = -0x1000;
                            }
                            normal[0] = 0;
                        } else {
                            if (direction[0] < 0) {
                                normal[0] = 0x1000;
                            } else {
                                normal[0] = -0x1000;
                            }
                            normal[1] = 0;
                        }
                    } else {
                        // A single contact is already a unit vector. Two or more are summed and
                        // then normalized.
                        normal[0] = contactVectors[0][0];
                        normal[1] = contactVectors[0][1];
                        if (contactCount > 1) {
                            for (int i = 1; i < contactCount; i++) {
                                normal[0] += contactVectors[i][0];
                                normal[1] += contactVectors[i][1];
                            }
                            RICApp.normalizeVector(normal, normal);
                        }
                    }
                    bounce();
                }
                // Clears the -1 capture mark as well, so the next step can gather contacts again.
                contactCount = 0;
                dirty = true;
                break;
        }
        // Every signal, including 101, is also passed to the inherited handler.
        return super.handleEvent(source, signal, data, index);
    }
}
