/*
 * Declares an empty class with no fields or methods, so instances carry no data.
 */
package com.pridara.pra_vender.events;

public class TutorialWatchVideoEvent {
}
