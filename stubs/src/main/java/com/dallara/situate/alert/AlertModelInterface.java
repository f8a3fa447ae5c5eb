// Stand-in for the platform's AlertModelInterface (com.dallara.situate is not in the repository).
package com.dallara.situate.alert;

public interface AlertModelInterface
{
    String generateShortMessage(Alert alert);

    String generateLongMessage(Alert alert);

    String getDescription(Alert alert);
}
