/*
 * Flattens a list of Intersections batches into one stream of records, pairing each batch with the
 * file ID at the same index in FileIDs. Fields i and j hold the batch and entry position between
 * calls. Each record is keyed by file and tile ID, with polygon index, row and column range as
 * value.
 */
package edu.welbetor.cs.bdlab.sparkOperations

import java.util

import edu.welbetor.cs.bdlab.raptor.Intersections

class IntersectionsIterator(FileIDs: util.List[Int],
                            intersectionsList: util.List[Intersections])
  extends Iterator[(Long, (Int, Int, Int, Int))] {

  var i: Int = 0
  /**
   * -1 means batch i has not been loaded yet; next() loads it first.
   */
  var j: Int = -1
  var intersections: Intersections = null
  var sizeI: Int = 0
  var TileID: Int = 0
  var RasterSplitID: Long = 0
  var PolygonIndex:Int = 0
  var Y: Int = 0
  var X1: Int = 0
  var X2: Int = 0
  var FileID: Int = 0

  override def hasNext: Boolean = {
    i < intersectionsList.size()
  }

  override def next(): (Long, (Int, Int, Int, Int)) = {
    if (j == -1){
      intersections = intersectionsList.get(i)
      sizeI = intersections.getNumIntersections
      j = 0
      FileID = FileIDs.get(i)
    }
    TileID = intersections.getTileID(j)
    PolygonIndex = intersections.getPolygonIndex(j)
    Y = intersections.getY(j)
    X1 = intersections.getX1(j)
    X2 = intersections.getX2(j)

    j += 1

    // File ID in the upper 32 bits, tile ID added to the lower part
    RasterSplitID = ((FileID.toLong << 32) + TileID)

    // After a batch's last entry, move to the next batch; hasNext then checks this advanced i.
    if(j == sizeI) {
      i += 1
      j = -1
    }
    (RasterSplitID, (PolygonIndex, Y, X1, X2))
  }

  /**
   * Orders iterators by their last emitted key, then polygon index, row and start column.
   */
  implicit def orderingByPolygonID[A <: IntersectionsIterator]: Ordering[A] =
    Ordering.by(x => (x.RasterSplitID, x.PolygonIndex, x.Y, x.X1))

}
