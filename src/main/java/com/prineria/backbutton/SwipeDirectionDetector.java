/*
 * Turns a stream of touch points into a list of compass directions. addPoint sums movement until
 * it reaches a short segment length, classifies each segment by angle against the sectors from
 * setMode, and records a direction once a run in one direction passes stepSize; with diagonals
 * allowed, a run reaching upgradeThreshold is recorded as the constant after its base direction.
 * detectDirection finishes the gesture from the final point, and getDirections or getDirectionText
 * read the history. setSensitivity sets the lengths, a valid license must be reported before
 * movement counts, and reset starts each new gesture. The diagonal and enabled flags are static
 * and shared by every detector.
 */
package com.prineria.backbutton;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

public class SwipeDirectionDetector implements LicenseManager.StatusListener {
    /**
     * Shared by all instances; while lockDirections is set, updateDiagonalFlag leaves
     * allowDiagonal alone and setEnabled ties it to enable.
     */
    public static boolean lockDirections;
    public static boolean allowDiagonal = true;
    public static boolean enabled = true;

    /**
     * Pixel bounds of 70 and 160 dp that clamp upgradeThreshold; minThreshold is also the
     * activeDistance value set for a valid license.
     */
    private int minThreshold, maxThreshold;

    public static enum DirectionMode {FourDirections, EightDirections}

    /**
     * One angle range per direction, rebuilt by setMode; the Stroke constructor takes the first
     * sector containing its angle.
     */
    private ArrayList<DirectionSector> sectors;
    /**
     * Directions recorded so far in this gesture; an upgrade replaces the last entry instead of
     * appending.
     */
    private ArrayList<Direction> directionHistory;

    /**
     * The last recorded segment; it decides whether a run repeats the recorded direction and
     * supplies the start point for the upgrade distance.
     */
    private Stroke lastCompletedSegment;
    /**
     * The run being built: strokes in its direction add to its distance, and a stroke in another
     * direction replaces it.
     */
    private Stroke currentSegment;
    /**
     * Start of the movement now being summed in accumX and accumY; Integer.MAX_VALUE means no
     * movement since reset.
     */
    private int anchorX, anchorY;
    private int accumX, accumY;
    /**
     * Previous point, with Integer.MAX_VALUE meaning no point yet.
     */
    private int lastX, lastY;
    private StringBuilder directionTextBuilder;

    private ArrayList<String> directionNames;
    /**
     * activeDistance only gates addPoint (zero ignores all movement); stepSize is the run length
     * needed to record a direction and upgradeThreshold the length for an upgrade, also kept
     * squared to compare without square roots.
     */
    private int activeDistance, stepSize, upgradeThreshold, upgradeThresholdSquared;
    /**
     * Square of the segment length that summed movement must reach before it becomes a stroke.
     */
    private int minSegmentSquared;

    /**
     * setMode runs before any setSensitivity call, so the sector strokes carry a stepSize of 0;
     * only their direction is read. Thresholds and activeDistance keep their defaults until
     * setSensitivity and a license callback run.
     */
    public SwipeDirectionDetector(Context context, DirectionMode mode, boolean lock) {
        directionHistory = new ArrayList<>();
        sectors = new ArrayList<>();
        directionTextBuilder = new StringBuilder();
        setMode(mode);
        lockDirections = lock;
        minThreshold = (int) SettingsActivity.dpToPixelsX(70);
        maxThreshold = (int) SettingsActivity.dpToPixelsX(160);
        if (LicenseManager.getInstance() != null)
            LicenseManager.getInstance().addListener(this);
        reset();
        loadDirectionNames(context);
    }

    /**
     * Equal directions always match; with diagonals allowed, a base direction also matches the
     * constant right after it, in either order, e.g. N (1) and LN (2). NW (3) and LN (2) do not
     * match, since the even ordinal must be the later one.
     */
    public static boolean areAdjacent(Direction dir1, Direction dir2) {
        if (dir1 == dir2)
            return true;
        if (allowDiagonal) {
            int d1 = dir1.ordinal(), d2 = dir2.ordinal();
            return (d1 % 2 == 0 && d2 == d1 - 1) || (d2 % 2 == 0 && d1 == d2 - 1);
        }
        return false;
    }

    /**
     * The comma-separated names must follow enum order, since getDirectionText indexes them by
     * ordinal.
     */
    private void loadDirectionNames(Context context) {
        String dirList = context.getResources().getString(R.string.directions);
        directionNames = new ArrayList<>(Arrays.asList(dirList.split(",")));
    }

    /**
     * Undoes the listener registration made in the constructor.
     */
    public void unregister() {
        if (LicenseManager.getInstance() != null)
            LicenseManager.getInstance().removeListener(this);
    }

    /**
     * Each base direction sits at an odd ordinal with its paired constant at the next even one;
     * upgrades add one to the ordinal, so this layout must be kept.
     */
    public static enum Direction {NONE, N, LN, NW, LNW, W, LW, SW, LSW, S, LS, SE, LSE, E, LE, NE, LNE}

    public class Stroke {
        public int startX, startY;
        public int distance;
        public boolean upgraded;
        public Direction direction;

        /**
         * dY is taken with up as positive (callers pass previous y minus new y), so angles run
         * counterclockwise from east in [0, 2π). atan covers only (-π/2, π/2), so the quadrant is
         * fixed by hand: dX=10, dY=-10 gives -π/4, plus 2π is 7π/4, inside the eight-direction SE
         * sector [13π/8, 15π/8).
         */
        public Stroke(int dX, int dY, int startX, int startY, int knownDistance) {
            double angle;
            this.startX = startX;
            this.startY = startY;

            if (dX != 0) {
                angle = Math.atan((double) dY / dX);
                if (dX > 0) {
                    if (dY < 0) angle += twoPi;
                } else //dX < 0
                    angle = (Math.PI + angle);
            } else if (dY > 0)
                angle = piOverTwo;
            else
                angle = threePiOverTwo;

            // A sector whose startAngle exceeds its endAngle wraps past 2π, as the east sector
            // does.
            for (DirectionSector sector : sectors) {
                if (sector.startAngle < sector.endAngle) {
                    if (angle >= sector.startAngle && angle < sector.endAngle) {
                        direction = sector.segment.direction;
                        break;
                    }
                } else {
                    if ((angle >= sector.startAngle && angle <= twoPi)
                            || (angle >= 0 && angle < sector.endAngle)) {
                        direction = sector.segment.direction;
                        break;
                    }
                }
            }

            // A knownDistance of 0 means the length is computed here, truncated to an int.
            if (knownDistance == 0)
                distance = (int) Math.sqrt(dX * dX + dY * dY);
            else
                distance = knownDistance;
        }
        /**
         * Used only for sector entries, whose start point stays at 0.
         */
        public Stroke(Direction dir, int startDist) {
            this.direction = dir;
            distance = startDist;
            upgraded = false;
        }
        /**
         * Snapshot copy, so later changes to currentSegment do not alter the recorded
         * lastCompletedSegment.
         */
        public Stroke(Stroke obj) {
            this.direction = obj.direction;
            this.startX = obj.startX;
            this.startY = obj.startY;
            this.distance = obj.distance;
            this.upgraded = obj.upgraded;
        }
    }

    /**
     * Half-open angle range [startAngle, endAngle) paired with the stroke whose direction it
     * assigns.
     */
    public class DirectionSector {
        public Stroke segment;
        public double startAngle;
        public double endAngle;

        public DirectionSector(Stroke segment, double startAngle, double endAngle) {
            this.segment = segment;
            this.startAngle = startAngle;
            this.endAngle = endAngle;
        }
    }

    /**
     * Has no effect while lockDirections is set; otherwise diagonals need both enabled and a
     * positive sensitivity.
     */
    public static void updateDiagonalFlag(int diagonalSensitivity) {
        if (!lockDirections) {
            if (enabled && diagonalSensitivity > 0)
                allowDiagonal = true;
            else
                allowDiagonal = false;
        }
    }

    /**
     * At one pixel per dp: sensitivity 60 gives stepSize 40/4 + 6 = 16, a segment of max(8, 3) = 8
     * (minSegmentSquared 64), stepSize stays 8 * 2 = 16, and upgradeThreshold 6*16 + 8 = 104,
     * inside the clamp. Sensitivity 20 gives stepSize 46, segment 23 and 3*46 + 23 = 161, clamped
     * to 160.
     */
    public void setSensitivity(int sensitivity) {
        if (sensitivity >= 40)
            stepSize = (int) ((SettingsActivity.dpToPixelsX(1) * (100 - sensitivity) / 4) + SettingsActivity.dpToPixelsX(6));
        else
            stepSize = (int) ((SettingsActivity.dpToPixelsX(1) * (100 - sensitivity) / 2) + SettingsActivity.dpToPixelsX(6));
        final int segment = Math.max(stepSize / 2, (int) SettingsActivity.dpToPixelsX(3));
        minSegmentSquared = segment * segment;
        // Rounds stepSize down to a whole number of segments, e.g. 17 with segment 8 becomes 16.
        stepSize = segment * (stepSize / segment);
        if (sensitivity >= 40)
            upgradeThreshold = 6 * stepSize + stepSize / 2;
        else
            upgradeThreshold = 3 * stepSize + stepSize / 2;
        if (upgradeThreshold < minThreshold)
            upgradeThreshold = minThreshold;
        else if (upgradeThreshold > maxThreshold)
            upgradeThreshold = maxThreshold;
        upgradeThresholdSquared = upgradeThreshold * upgradeThreshold;
    }

    /**
     * These initializers run before any constructor body, so setMode and Stroke can use them
     * although they are declared below the constructor.
     */
    private double twoPi = 2 * Math.PI;
    private double piOverTwo = Math.PI / 2;
    private double threePiOverTwo = 3 * Math.PI / 2;

    /**
     * Four-direction sectors are 90 degrees wide, with east covering 7π/4 to π/4; eight-direction
     * sectors are 45 degrees wide. The half-open ranges tile the circle without overlap, so every
     * angle maps to one sector.
     */
    public void setMode(DirectionMode mode) {
        sectors.clear();
        if (mode == DirectionMode.FourDirections) { // 4 directions so each from 90°
            sectors.add(new DirectionSector(new Stroke(Direction.E, stepSize), 14 * Math.PI / 8, 2 * Math.PI / 8)); // E
            sectors.add(new DirectionSector(new Stroke(Direction.S, stepSize), 10 * Math.PI / 8, 14 * Math.PI / 8)); // S
            sectors.add(new DirectionSector(new Stroke(Direction.W, stepSize), 6 * Math.PI / 8, 10 * Math.PI / 8));  // W
            sectors.add(new DirectionSector(new Stroke(Direction.N, stepSize), 2 * Math.PI / 8, 6 * Math.PI / 8));  // N
        } else {
            sectors.add(new DirectionSector(new Stroke(Direction.E, stepSize), 15 * Math.PI / 8, Math.PI / 8));     // E
            sectors.add(new DirectionSector(new Stroke(Direction.S, stepSize), 11 * Math.PI / 8, 13 * Math.PI / 8));  // S
            sectors.add(new DirectionSector(new Stroke(Direction.W, stepSize), 7 * Math.PI / 8, 9 * Math.PI / 8));   // W
            sectors.add(new DirectionSector(new Stroke(Direction.N, stepSize), 3 * Math.PI / 8, 5 * Math.PI / 8));   // N
            sectors.add(new DirectionSector(new Stroke(Direction.SE, stepSize), 13 * Math.PI / 8, 15 * Math.PI / 8)); // SE
            sectors.add(new DirectionSector(new Stroke(Direction.SW, stepSize), 9 * Math.PI / 8, 11 * Math.PI / 8));  // SW
            sectors.add(new DirectionSector(new Stroke(Direction.NW, stepSize), 5 * Math.PI / 8, 7 * Math.PI / 8));   // NW
            sectors.add(new DirectionSector(new Stroke(Direction.NE, stepSize), Math.PI / 8, 3 * Math.PI / 8));      // NE
        }
    }

    /**
     * A valid trial or paid license makes activeDistance non-zero, which is all addPoint checks;
     * any other state stops movement from being counted.
     */
    @Override
    public void onStatusChanged(ActionItem license) {
        if (license.type == LicenseManager.LicenseState.TrialLicenseValid
        || license.type == LicenseManager.LicenseState.PaidLicenseValid)
            activeDistance = minThreshold;
        else
            activeDistance = 0;
    }

    /**
     * Unlike updateDiagonalFlag, a locked detector ties allowDiagonal directly to enable;
     * unlocked, diagonals also need AppInitializer.enabledCount above zero.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
        if (lockDirections)
            allowDiagonal = enable;
        else if (enable && AppInitializer.enabledCount > 0)
            allowDiagonal = true;
        else
            allowDiagonal = false;
    }

    /**
     * Returns true when this point recorded or replaced a direction. Movement is summed from the
     * anchor until it reaches the segment length, then becomes a stroke and the anchor moves here.
     * Example with stepSize 16 and segment 8, moving east 8 pixels per point: the first stroke
     * starts the run at 8, the next brings it to 16 and records E, and later strokes extend it
     * without recording again because the last recorded direction matches.
     */
    public boolean addPoint(int x, int y) {
        boolean completed = false;

        if (lastX != Integer.MAX_VALUE) {
            // Screen y grows downward, so the difference is lastY - y to make upward movement
            // positive.
            final int deltaX = x - lastX, deltaY = lastY - y;
            // The first movement after reset anchors the sum at the previous point.
            if (anchorX == Integer.MAX_VALUE) {
                anchorX = lastX;
                anchorY = lastY;
            }

            if ((deltaX != 0 || deltaY != 0) && activeDistance != 0) {
                accumX += deltaX;
                accumY += deltaY;
                final int accumSquared = accumX * accumX + accumY * accumY;
                if (accumSquared >= minSegmentSquared) {
                    Stroke currentStroke = new Stroke(accumX, accumY, anchorX, anchorY, 0);
                    accumX = 0;
                    accumY = 0;
                    anchorX = x;
                    anchorY = y;

                    if (currentSegment == null)
                        currentSegment = currentStroke;
                    else {
                        boolean bDiagonalAdded = false;

                        // Upgrade check: measures the straight line from the start of the last
                        // recorded, not yet upgraded segment to this point; if it reaches
                        // upgradeThreshold and points the same way as the current run, the last
                        // history entry is swapped for the upgraded direction instead of a new one
                        // being added.
                        if (allowDiagonal && lastCompletedSegment != null && !lastCompletedSegment.upgraded) {
                            int diagX = x - lastCompletedSegment.startX, diagY = lastCompletedSegment.startY - y;
                            int diagSquared = diagX * diagX + diagY * diagY;

                            if (diagSquared >= upgradeThresholdSquared) {
                                Stroke diagonalSegment = new Stroke(diagX, diagY, lastCompletedSegment.startX, lastCompletedSegment.startY, (int) Math.sqrt(diagSquared));

                                if (currentSegment.direction == diagonalSegment.direction) {
                                    // remove last added direction and replace it with the upgraded one
                                    if (directionHistory.size() > 0)
                                        directionHistory.remove(directionHistory.size() - 1);
                                    // Only base directions come from sectors, so adding one gives
                                    // the paired constant and never runs past LNE.
                                    currentSegment.direction = Direction.values()[currentSegment.direction.ordinal() + 1];
                                    currentSegment.distance = diagonalSegment.distance;
                                    currentSegment.upgraded = true;
                                    lastCompletedSegment = new Stroke(currentSegment);
                                    directionHistory.add(lastCompletedSegment.direction);
                                    bDiagonalAdded = true;
                                    completed = true;
                                }
                            }
                        }

                        if (!bDiagonalAdded)

                        {
                            if (currentSegment.direction == currentStroke.direction) {
                                currentSegment.distance += currentStroke.distance;

                                if (currentSegment.distance >= stepSize)
                                {
                                    // A run is recorded only when it differs from the last
                                    // recorded direction and its pair, so a long straight run adds
                                    // one entry, not one per step.
                                    if (lastCompletedSegment == null || !areAdjacent(lastCompletedSegment.direction, currentSegment.direction)) {
                                        if (allowDiagonal && currentSegment.distance >= upgradeThreshold) {
                                            currentSegment.direction = Direction.values()[currentSegment.direction.ordinal() + 1];
                                            currentSegment.upgraded = true;
                                        }
                                        // final swipe segment
                                        lastCompletedSegment = new Stroke(currentSegment);
                                        directionHistory.add(lastCompletedSegment.direction);
                                        completed = true;
                                    }
                                }
                            } else
                                currentSegment = currentStroke; // direction changed, start a new segment from this stroke
                        }
                    }
                }
            } else
                return false; // no movement or no valid license: keep the last point
        }

        // Also reached for the first point of a gesture, which only stores the position.
        lastX = x;
        lastY = y;
        return completed;
    }

    public int getStepSize() {
        return stepSize;
    }

    /**
     * Finishes a gesture at the final point: a run not yet recorded is re-measured as one straight
     * line from its start to (x, y), recorded if at least stepSize and upgraded if it also reaches
     * upgradeThreshold. Returns NONE when there is no run, it is already recorded, or it is too
     * short.
     */
    public Direction detectDirection(int x, int y) {
        Direction detectedDirection;

        if (currentSegment == null)
            detectedDirection = Direction.NONE;
        else if (lastCompletedSegment != null && areAdjacent(lastCompletedSegment.direction, currentSegment.direction))
            detectedDirection = Direction.NONE;
        else {
            // Rebuilding from the run's start can change its direction, since the straight line
            // may fall in another sector than the summed strokes.
            currentSegment = new Stroke(x - currentSegment.startX, currentSegment.startY - y, currentSegment.startX, currentSegment.startY, 0);
            if (currentSegment.distance >= stepSize) {
                if (allowDiagonal && currentSegment.distance >= upgradeThreshold) {
                    currentSegment.direction = Direction.values()[currentSegment.direction.ordinal() + 1];
                    currentSegment.upgraded = true;
                }
                lastCompletedSegment = new Stroke(currentSegment);
                directionHistory.add(lastCompletedSegment.direction);

                detectedDirection = lastCompletedSegment.direction;
            } else
                detectedDirection = Direction.NONE;
        }

        return detectedDirection;
    }

    /**
     * lastCompletedSegment is null after reset until a direction is recorded, so callers must
     * check first.
     */
    public Direction getCurrentDirection() {
        return lastCompletedSegment.direction;
    }

    /**
     * Returns the live list, which reset clears and later points extend.
     */
    public ArrayList<Direction> getDirections() {
        return directionHistory;
    }

    /**
     * Joins names with ", " in history order, e.g. two entries give "first, second"; the last two
     * characters are trimmed off, and an empty history gives an empty string.
     */
    public String getDirectionText() {
        directionTextBuilder.setLength(0);
        for (Direction directionCode : directionHistory) {
            directionTextBuilder.append(directionNames.get(directionCode.ordinal()));
            directionTextBuilder.append(", ");
        }

        int l = directionTextBuilder.length();
        if (l > 0) directionTextBuilder.delete(l - 2, l);

        return directionTextBuilder.toString();
    }

    /**
     * The MAX_VALUE sentinels make the next addPoint only store its point, and the run and history
     * start empty; mode, sensitivity and license state are kept.
     */
    public void reset() {
        lastX = lastY = Integer.MAX_VALUE;
        anchorX = Integer.MAX_VALUE;
        accumX = accumY = 0;
        currentSegment = null;
        lastCompletedSegment = null;
        directionHistory.clear();
    }
}
