rem Utilities > "clean up source directory" of the example: removes the listings and
rem generated include files of the model folder (this file's folder)
cd /d "%~dp0"
del /q *.lst
del /q incgen\*.*
