package unnamed;

interface CameraLead {
    /**
     * How far the camera looks ahead of a moving actor, per unit of its direction.
     */
    int scaleX = 40;
    /**
     * Vertical lead per unit of direction, smaller than the horizontal 40.
     */
    int scaleY = 30;
}
