/*
 * Reuses BellaTWSourceFactory's behaviour unchanged under its own factory type.
 */
package org.pelviria.roastingintelligence.measurement.impl;

public class YangChiaSourceFactory extends BellaTWSourceFactory {


}
