[playlist]
File1={base}/files/remote_one.ogg
Title1=Remote One
Length1=2
File2={base}/files/remote_two.ogg
Title2=Remote Two
Length2=3
NumberOfEntries=2
Version=2
