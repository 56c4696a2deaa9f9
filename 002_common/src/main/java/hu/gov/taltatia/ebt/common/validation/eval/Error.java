package hu.gov.taltatia.ebt.common.validation.eval;

/**
 * A hiba típusa: USER: a felhasználó/küldő hibája, nem megfelelő a küldött objektum;
 * ENVIRONMENT: a futtató környezetből adódó probléma, pl. ismeretlen visszavonási állapot;
 * OTHER: egyéb hiba
 */
public enum Error {
  /**
   * Result has one isXxxError test per constant, so a new constant would have no matching test.
   */
  USER,      // user error
  ENVIRONMENT, // environment issue, or unknown
  OTHER;     // other error

}
