/* Scripts for this app's own sites; none are needed. */
