/*
 * Reads shapefile features and a directory of raster subdirectories, then intersects each
 * partition's geometries with the first B4 GeoTIFF of every subdirectory. Raster indexes with
 * non-empty results go to IntersectionsIterator, and its keyed records are hash-repartitioned,
 * sorted and expanded by NDVIIterator into (point, value, date) triples. Those triples are grouped
 * by point twice, giving one text output of values and one of dates.
 */
package edu.welbetor.cs.bdlab.sparkOperations

import java.awt.geom.Point2D
import java.io.{File, FileFilter}
import java.util

import edu.welbetor.cs.bdlab.geolite.IFeature
import edu.welbetor.cs.bdlab.raptor.{GeoTiffReader, Intersections}
import edu.welbetor.cs.bdlab.util.{OperationMetadata, UserOptions}
import org.apache.commons.logging.{Log, LogFactory}
import org.apache.spark.rdd.RDD
import org.apache.spark.{HashPartitioner, SparkContext}

/**
 * Intersects the input geometries with the B4 band of every raster directory,
 * then writes the pixel values and the dates grouped by pixel location.
 */
@OperationMetadata(
  shortName =  "soilsalinity",
  description = "Computes NDVI",
  inputArity = "2",
  outputArity = "1"
)
object SoilSalinity extends CLIOperation {
  @transient lazy val logger: Log = LogFactory.getLog(getClass)
  override def run(opts: UserOptions, sc: SparkContext): Any = {
    val t0 = System.nanoTime()
    val features:RDD[IFeature] = SpatialReader.readInput(sc, opts, opts.getInput(0), "shapefile")
    val rasterFiles= new File(opts.getInput(1))
    val rasterDirectories=rasterFiles.listFiles()
    val dates=rasterFiles.list()
    val intersectionsRDD = features.mapPartitions((geometry: Iterator[IFeature]) => {
      val intersectionsList:java.util.List[Intersections] = new util.ArrayList[Intersections]()
      val rasterList:util.List[Int] = new util.ArrayList[Int]()
      val conf = new org.apache.hadoop.conf.Configuration
      // Built as an array because the partition iterator can be consumed only once, while the
      // geometries are reused for every raster.
      val geometries = geometry.map(x=>x.getGeometry).toArray
      (0 to rasterDirectories.length-1).foreach(i => {
        val raster = new GeoTiffReader()
        // Picks the first file whose lower-cased name ends in b4.tif; a directory without one
        // makes the (0) index throw.
        val b4=rasterDirectories(i).listFiles(new FileFilter() {
          def accept(pathname: File): Boolean = {
            pathname.getName().toLowerCase().endsWith("b4.tif")
          }
        })(0).toString
        val geoTiffFile:org.apache.hadoop.fs.Path=new org.apache.hadoop.fs.Path(b4)
        try {
          raster.initialize(geoTiffFile.getFileSystem(conf), geoTiffFile,0)
          val intersections = new Intersections
          intersections.compute(geometries, raster)
          // Rasters with no intersections are dropped; rasterList and intersectionsList grow
          // together, so entry k of each matches.
          if (intersections.getNumIntersections != 0) {
            intersectionsList.add(intersections)
            rasterList.add(i)

          }
        } finally {
          // Closing in finally releases the reader even when initialize or compute throws.
          raster.close()
        }
      })

      new IntersectionsIterator(rasterList,intersectionsList)                       //  passing the list to the iterator
    })

    // Hash-partitions on the Long key into 144 partitions and sorts each partition by key.
    val output  = intersectionsRDD
      .repartitionAndSortWithinPartitions (    //repartition
        new HashPartitioner(144))

    println(intersectionsRDD.count())
    val pixeloutput:RDD[(Point2D.Double,Float,String)] = output.mapPartitions((intersections: Iterator[(Long,(Int,Int,Int,Int))]) => {
      new NDVIIterator(intersections,rasterDirectories,dates)
    })

    // Each point's values become one string such as (0.3,0.5); coalesce(1) writes a single part
    // file.
    pixeloutput.groupBy(x=>x._1).mapValues{x=>
      x.map(x => x._2).mkString("(", ",", ")")
    }.coalesce(1).saveAsTextFile(opts.getOutput)
    // Same grouping for dates, saved where "dates" is appended to the output path string.
    pixeloutput.groupBy(x=>x._1).mapValues{x=>
      x.map(x=>x._3).mkString("(",",",")")
    }.coalesce(1).saveAsTextFile(opts.getOutput+"dates")
    val t1 = System.nanoTime()
    println("Total Time:"+((t1-t0)/1000000000.0))
  }

}
