/*
 * Declares an empty final class with no members.
 */
package com.mivorio.dev658544.app673735;

public final class Constants {
}
