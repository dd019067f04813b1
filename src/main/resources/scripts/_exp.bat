@echo off
rem the daily export
call "%~dp0exporter.bat"
