/*
 * Checks Intersections.compute against a test GeoTIFF layer using three polygons, the first of
 * which has a hole.
 */
package edu.welbetor.cs.bdlab.raptor

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.junit.Assert.assertEquals
import org.junit.Test
import org.locationtech.jts.io.WKTReader

class IntersectionsTest {
  @Test def runsSkipTheHoleAndAreCutAtTileBoundaries(): Unit = {
    val raster = new GeoTiffReader
    val file = new Path("src/test/resources/scenes/2020-01-01/LC08_2020-01-01_B4.TIF")
    raster.initialize(file.getFileSystem(new Configuration), file, 0)
    val intersections = new Intersections
    intersections.compute(Array("POLYGON((10 22,20 22,20 30,10 30,10 22),(12 24,14 24,14 26,12 26,12 24))",
      "POLYGON((40 40,50 40,50 50,40 50,40 40))", "POLYGON((30 0,40 0,40 2,30 2,30 0))").map(new WKTReader().read), raster)
    val runs = (0 until intersections.getNumIntersections).map(i => (intersections.getTileID(i),
      intersections.getPolygonIndex(i), intersections.getY(i), intersections.getX1(i), intersections.getX2(i)))
    assertEquals(20, runs.size)
    // Row 6 of the first polygon breaks twice: columns 12 and 13 are missing because of the hole,
    // and the run splits between columns 15 and 16, where the tile ID goes from 0 to 1.
    assertEquals(Seq((0, 0, 6, 10, 11), (0, 0, 6, 14, 15), (1, 0, 6, 16, 19)), runs.filter(_._3 == 6))
    // The third polygon covers rows 30 and 31, each as a single run in tile 3.
    assertEquals(Seq((3, 2, 30, 30, 31), (3, 2, 31, 30, 31)), runs.filter(_._2 == 2))
  }
}
