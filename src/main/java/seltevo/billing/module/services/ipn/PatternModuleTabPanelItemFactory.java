/*
 * Gives the contract pattern tab one item for a module instance: an AddService panel wrapping
 * SPP_PatternServices, which is initialised for module "ipn" with that mid and loaded when the
 * item is built. When a pattern is stored, serialise writes an ipn element carrying the mid and
 * nests the services' parameters under addressrange; setData hands a stored element back to the
 * services panel.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.contract.pattern.PatternModuleTabPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

public class PatternModuleTabPanelItemFactory implements PatternModuleTabPanel.PatternModuleTabPanelItemFactory
{
    public Collection<PatternModuleTabPanel.PatternModuleTabPanelItem> getPatternModuleTabPanelItems(int mid, String moduleTitle)
    {
        // Returns a one-element collection, so each module instance contributes one tab item.
        return Collections.<PatternModuleTabPanel.PatternModuleTabPanelItem>singleton(new AddService(mid, moduleTitle));
    }

    private class AddService extends PatternModuleTabPanel.PatternModuleTabPanelItem
    {
        private String title = null;
        private SPP_PatternServices services = new SPP_PatternServices();

        public AddService(int mid, String title)
        {
            super(new GridBagLayout());
            setTitle(title);
            // Sets the inherited mid that serialise later writes into the ipn element.
            this.mid = mid;
            // The services panel is bound to the main shell frame and must be initialised before
            // setData loads it.
            services.init(ShellFrame.getFrame(), "ipn", mid);
            services.setData();
            add(services, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }

        public String getTitle()
        {
            return title;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        /**
         * Nothing to prepare here, because the constructor already initialises and loads the
         * services panel.
         */
        protected void init()
        {
        }

        /**
         * Nothing is cleared; the services panel keeps its state.
         */
        protected void reset()
        {
        }

        protected void serialise(Element element)
        {
            // The element is named after the module and carries the mid, so each stored entry can
            // be matched to its module instance.
            final Element module = XMLUtils.newElement(element, "ipn");
            module.setAttribute("mid", String.valueOf(mid));
            final Element currentServices = XMLUtils.newElement(module, "addressrange");
            services.serializeParams(currentServices);
        }

        protected void setData(Element element)
        {
            // Element read from a stored pattern is passed straight to the services panel, which
            // fills its own controls.
            services.setData(element);
        }

        protected boolean isItemEnabled()
        {
            // The item is always offered as enabled.
            return true;
        }
    }
}
