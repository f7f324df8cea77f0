package id.co.solvinia.chat;

/** Text for unread counters. */
final class UnreadBadge {
  private UnreadBadge() {}
  /** The count itself, "99+" above 99. A negative count reads as "0". */
  static String label(int count) { return count > 99 ? "99+" : String.valueOf(Math.max(0, count)); }
}
