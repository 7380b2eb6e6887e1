// Stand-in for the host's script runner; only its check of a finished BeanShell run for
// deprecated classes is used.
package ru.seltevo.bgbilling.kernel.script.server.bean;

import org.apache.log4j.Logger;

import bsh.Interpreter;

public class ScriptInstance
{
    public static class DeprecatedCheker
    {
        private static final Logger log = Logger.getLogger( DeprecatedCheker.class );

        /**
         * Adds a warning line for each script variable whose value is of a deprecated class.
         */
        public static void checkOnDeprecated( Interpreter it, String label, StringBuilder warnings )
            throws bsh.EvalError
        {
            for( String name : it.getNameSpace().getVariableNames() )
            {
                Object value = it.get( name );
                if( value != null && value.getClass().isAnnotationPresent( Deprecated.class ) )
                {
                    String warning = label + ": " + name + " - устаревший класс " + value.getClass().getName();
                    log.warn( warning );
                    warnings.append( warning ).append( '\n' );
                }
            }
        }
    }
}
