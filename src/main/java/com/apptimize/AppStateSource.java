/*
 * An empty marker interface that declares no methods.
 */
package com.apptimize;

interface AppStateSource {
}
