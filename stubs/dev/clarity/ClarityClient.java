/*
 * Stand-in for the Clarity mod's entry class; the mod itself is not in this repository.
 * DownloadHostsStub packs this class with a fabric.mod.json (id "clarity") into the mod jar it
 * writes, so the launcher's sync and SHA-256 integrity check have a jar to work on.
 */
package dev.clarity;

public final class ClarityClient {
}
