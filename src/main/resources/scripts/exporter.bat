@echo off
rem starts the exporter in this folder with the arguments given
cd /d "%~dp0"
java -cp ./* com.dorravio.logotronic.dbe.DBExportMain %*
