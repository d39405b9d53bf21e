package net.velvator.status.modules.economy;

/**
 * Wirtschaft IST DEAKTIVIERT — NexEco ist zuständig.
 *
 * Nur der Parametertyp des EconomyManager-Konstruktors; es gibt keine eigene Datenbank.
 */
public class EconomyDatabase {
}
