/*
 * Exposes an object's weight as a Measure.
 */
package org.pelviria.roastingintelligence.model;

public interface Weighable {
	
	Measure getWeight();

}
