/**
 * An animated instance of a Sprite: position, the animation being played, its step and timing.
 * draw() paints the current frame at (x, y) on Graphics2.graphics.
 */
public class Actor
{
    /** The bank played from; null = nothing to draw. */
    Sprite sprite;
    int x;
    int y;
    /** Animation being played; -1 = none (draws nothing and counts as finished). */
    int animation = -1;
    /** Step within the animation. */
    int frame;
    /** ms spent in the animation since it was set (over all loops). */
    int elapsed;
    /** ms spent in the current step. */
    int stepTime;
    /** Loops still to play after the current one; -1 = forever. */
    int loops;
    boolean finished = true;
    /** Draw flags (bit0 = horizontal mirror). */
    int flags;
    /** Palette the frame is drawn with; -1 = leave the bank's palette as it is. */
    int palette = -1;

    public Actor() {
    }

    public Actor(final Sprite s, final int x, final int y) {
        this.sprite = s;
        this.x = x;
        this.y = y;
    }

    void setSprite(final Sprite s) {
        this.sprite = s;
    }

    void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /** Starts animation anim from its first step; loops = how many times (1 once), -1 forever. */
    void setAnimation(final int anim, final int loops) {
        this.animation = anim;
        // Stored as loops left after the current pass: 1 gives 0 (play once), 3 gives 2, and any
        // negative gives -1 (forever).
        this.loops = loops < 0 ? -1 : loops - 1;
        this.frame = 0;
        this.elapsed = 0;
        this.stepTime = 0;
        // A negative animation starts out finished, so update leaves it alone.
        this.finished = anim < 0;
    }

    /** Moves to step i of the current animation and restarts its timing there. */
    void setFrame(final int i) {
        this.frame = i;
        this.stepTime = 0;
        this.finished = this.animation < 0;
    }

    /** Selects the palette the actor is drawn with; kept across setAnimation. */
    void setPalette(final int p) {
        this.palette = p;
    }

    /** Steps in the current animation (0 when none). */
    int getFrameCount() {
        if (this.animation < 0 || this.sprite == null) {
            return 0;
        }
        return this.sprite.animTimes[this.animation].length;
    }

    /** ms of one pass of the current animation. */
    int getDuration() {
        int total = 0;
        // getFrameCount is 0 without a sprite or animation, so this returns 0 before touching
        // sprite.
        for (int i = 0; i < getFrameCount(); ++i) {
            total += this.sprite.animTimes[this.animation][i];
        }
        return total;
    }

    /** Advances the animation by dt ms. The last step of the last loop stays shown when it ends. */
    void update(final int dt) {
        final int n = getFrameCount();
        if (this.finished || n == 0) {
            return;
        }
        this.elapsed += dt;
        this.stepTime += dt;
        final short[] times = this.sprite.animTimes[this.animation];
        // A long dt can pass several steps in one call, and a 0 ms step is passed at once.
        while (this.stepTime >= times[this.frame]) {
            if (this.frame + 1 < n) {
                this.stepTime -= times[this.frame];
                ++this.frame;
            }
            else if (this.loops != 0) {
                if (this.loops > 0) {
                    --this.loops;
                }
                // Keeps the leftover ms, so timing does not drift over loops.
                this.stepTime -= times[this.frame];
                this.frame = 0;
                // With a 0 ms animation this loop would never end, so it stops after wrapping.
                if (getDuration() == 0) {
                    break;
                }
            }
            else {
                // frame stays on the last step, which is what draw keeps showing.
                this.finished = true;
                break;
            }
        }
    }

    boolean isFinished() {
        return this.finished;
    }

    /** Paints the current step's frame at (x, y) on Graphics2.graphics. */
    void draw() {
        if (this.sprite == null || this.animation < 0 || getFrameCount() == 0) {
            return;
        }
        // The palette is set on the bank itself, so it stays set for whatever draws from that bank
        // next.
        if (this.palette >= 0) {
            this.sprite.setPalette(this.palette);
        }
        this.sprite.draw(Graphics2.graphics, this.sprite.frameIndex(this.animation, this.frame), this.x, this.y, this.flags);
    }
}
