// Stand-in for the host client's Reset/OK/Cancel/Help button row; fires "reset", "ok", "cancel", "help".
package ru.seltevo.common.client;

public class BGButtonPanelRestoreOkCancelHelp extends BGButtonPanelOkCancel
{
    protected void addButtons()
    {
        addButton("Восстановить", "reset");
        super.addButtons();
        addButton("Помощь", "help");
    }
}
