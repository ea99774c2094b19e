/**
 * Eight rows of four integers, shared through the public static entries array.
 */
public final class ConfigTable
{
  public static final int[][] entries = { { 55, 200, -10, 0 }, { 55, 200, -10, 0 }, { 55, 200, -10, 0 }, { 55, 200, -10, 0 }, { 65, 200, -10, 0 }, { 65, 200, -10, 0 }, { 59, 200, -10, 0 }, { 59, 200, -10, 0 } };
}
