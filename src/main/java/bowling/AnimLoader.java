package bowling;

/**
 * The animation data of every kind, indexed by kind; filled by AnimDisplay.loadAll.
 */
class AnimLoader
{
  /**
   * This is null until loadAll succeeds, and null again after releaseAll.
   */
  static AnimData[] animations;
}
