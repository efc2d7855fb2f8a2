/*
 * Swing file-chooser filter that lists folders plus ODF text, spreadsheet, presentation and
 * drawing files, judged only by file extension.
 */
package com.dornelix.ui.filtros;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FiltroODF extends FileFilter 

{
@Override
public boolean accept(File f) 
{
	// Folders must pass so the user can still browse into them.
	if (f.isDirectory()) 
	{
		return true;
	}

	String extension = ExtensionesODF.obtenerExtension(f);
	// A file with no extension found (null) is rejected.
	if (extension != null) 
	{
		if (extension.equals("odt") ||
                  extension.equals("ods") ||
                  extension.equals("odp") ||
                  extension.equals("odg"))
		{
			return true;
		}
		else 
		{
			return false;
		}
	}

	return false;
}

@Override
public String getDescription() 
{
	return "Solamente archivos ODF: *.odt, *.ods, *.odp, *.odg";
}
}
