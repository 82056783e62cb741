package bowling;

/**
 * One kind of animation, as AnimDisplay.loadAll reads it: indexTable[s] is sequence s (its frame
 * count, then its frame numbers); dataBlocks[f] is frame f (its ticks, its part count, four
 * spare bytes, then per part a cell, flip bits, and a signed x and y offset); cells are the
 * regions of the kind's image that the parts show, with originX the x where they begin.
 */
class AnimData
{
  short[][] indexTable;
  byte[][] dataBlocks;
  Box[] cells;
  /**
   * drawFrame adds this to a cell's left to find the cell in the image.
   */
  int originX;
}
