/*
 * Rasterizes polygons onto a GeoTiffReader grid. compute tests each pixel centre inside a
 * polygon's envelope and appends maximal horizontal runs to runs, cutting a run wherever the
 * raster's tile ID changes; the getters then index runs by position. Runs come out ordered by
 * polygon index, then row, then starting column, and compute only appends, so a second call keeps
 * the earlier runs.
 */
package edu.welbetor.cs.bdlab.raptor

import java.awt.geom.Point2D

import org.locationtech.jts.geom.{Coordinate, Geometry, GeometryFactory}
import org.locationtech.jts.geom.prep.PreparedGeometryFactory

import scala.collection.mutable.ArrayBuffer

/**
 * The runs of raster pixels whose centres lie inside the geometries, each run in one row and one tile.
 */
class Intersections {
  // (tile ID, polygon index, y, x1, x2) of each run, x1 and x2 both included
  val runs = new ArrayBuffer[(Int, Int, Int, Int, Int)]

  def compute(geometries: Array[Geometry], raster: GeoTiffReader): Unit = {
    val factory = new GeometryFactory
    val corner1, corner2, center = new Point2D.Double
    for (polygonIndex <- geometries.indices) {
      val geometry = PreparedGeometryFactory.prepare(geometries(polygonIndex))
      val envelope = geometries(polygonIndex).getEnvelopeInternal
      // Rows grow south, so the envelope's (minX, maxY) corner gives the first row and column and
      // (maxX, minY) gives the last; both are then clamped to the raster.
      raster.modelToGrid(envelope.getMinX, envelope.getMaxY, corner1)
      raster.modelToGrid(envelope.getMaxX, envelope.getMinY, corner2)
      val xMax = math.min(raster.getRasterWidth - 1, math.floor(corner2.x).toInt)
      for (y <- math.max(0, math.floor(corner1.y).toInt) to math.min(raster.getRasterHeight - 1, math.floor(corner2.y).toInt)) {
        var x1 = -1
        // The loop runs one column past xMax, where inside is false, so a run that reaches the
        // last column is still closed and recorded.
        for (x <- math.max(0, math.floor(corner1.x).toInt) to xMax + 1) {
          raster.gridToModel(x + 0.5, y + 0.5, center)
          val inside = x <= xMax && geometry.contains(factory.createPoint(new Coordinate(center.x, center.y)))
          // The close must come before the open: at a tile boundary the old run ends at x - 1, and
          // the check below starts a new run at x.
          if (x1 >= 0 && (!inside || raster.getTileID(x, y) != raster.getTileID(x1, y))) {
            runs += ((raster.getTileID(x1, y), polygonIndex, y, x1, x - 1))
            x1 = -1
          }
          if (inside && x1 < 0)
            x1 = x
        }
      }
    }
  }

  def getNumIntersections: Int = runs.size

  def getTileID(i: Int): Int = runs(i)._1

  def getPolygonIndex(i: Int): Int = runs(i)._2

  def getY(i: Int): Int = runs(i)._3

  def getX1(i: Int): Int = runs(i)._4

  def getX2(i: Int): Int = runs(i)._5
}
