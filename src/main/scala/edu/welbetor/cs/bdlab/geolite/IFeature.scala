/*
 * Wraps one JTS geometry in a serializable feature that returns it unchanged.
 */
package edu.welbetor.cs.bdlab.geolite

import org.locationtech.jts.geom.Geometry

trait IFeature extends Serializable {
  def getGeometry: Geometry
}

class Feature(geometry: Geometry) extends IFeature {
  override def getGeometry: Geometry = geometry
}
